/*
 * Binder interface for a circle: reading its fill colour, comparing it with another circle
 * delegate, and removing it.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import javax.annotation.Nullable;

public interface CircleDelegate extends IInterface {
    int getFillColor() throws RemoteException;

    boolean isEqualTo(@Nullable CircleDelegate circleDelegate) throws RemoteException;

    void remove() throws RemoteException;
}

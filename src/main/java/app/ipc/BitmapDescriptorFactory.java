/*
 * Binder interface with one call that returns a wrapped bitmap descriptor for an integer argument.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import wrapper.ObjectWrapper;

public interface BitmapDescriptorFactory extends IInterface {
    ObjectWrapper getBitmapDescriptor(int i) throws RemoteException;
}

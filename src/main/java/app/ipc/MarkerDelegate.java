/*
 * Binder interface for a map marker: equality with another marker, getting and setting its wrapped
 * icon, its z-index, and removal.
 */
package app.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import wrapper.ObjectWrapper;

public interface MarkerDelegate extends IInterface {
    boolean isEqualTo(MarkerDelegate markerDelegate) throws RemoteException;

    ObjectWrapper getIcon() throws RemoteException;

    int getZIndex() throws RemoteException;

    void remove() throws RemoteException;

    void setIcon(ObjectWrapper icon) throws RemoteException;
}

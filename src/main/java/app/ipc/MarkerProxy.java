/*
 * Client proxy for the marker interface. Every call writes the interface token, then its
 * arguments, and uses a fixed call code: 1 remove, 16 isEqualTo, 17 getZIndex, 29 setIcon, 30
 * getIcon.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import parcels.WrapperReader;
import wrapper.ObjectWrapper;

public final class MarkerProxy extends BinderProxy implements MarkerDelegate {
    public MarkerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final ObjectWrapper getIcon() throws RemoteException {
        return WrapperReader.readWrapper(transact(30, newRequestParcel()));
    }

    @Override
    public final int getZIndex() throws RemoteException {
        Parcel transact = transact(17, newRequestParcel());
        int readInt = transact.readInt();
        transact.recycle();
        return readInt;
    }

    @Override
    public final boolean isEqualTo(MarkerDelegate markerDelegate) throws RemoteException {
        Parcel newRequestParcel = newRequestParcel();
        ParcelWriter.writeInterface(newRequestParcel, markerDelegate);
        // The request variable is reused for the reply; transact has already recycled the request.
        // A nonzero int in the reply means the markers are equal.
        newRequestParcel = transact(16, newRequestParcel);
        boolean z = newRequestParcel.readInt() != 0;
        newRequestParcel.recycle();
        return z;
    }

    @Override
    public final void remove() throws RemoteException {
        transactVoid(1, newRequestParcel());
    }

    @Override
    public final void setIcon(ObjectWrapper icon) throws RemoteException {
        Parcel newRequestParcel = newRequestParcel();
        ParcelWriter.writeInterface(newRequestParcel, icon);
        // No reply data is read, and transactVoid recycles both parcels.
        transactVoid(29, newRequestParcel);
    }
}

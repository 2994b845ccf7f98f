/*
 * Client proxy for the circle interface; each method sends a request carrying the interface token
 * and its own call code.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CircleProxy extends BinderProxy implements CircleDelegate {
    public CircleProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.ICircleDelegate");
    }

    @Override
    public final int getFillColor() throws RemoteException {
        // Call code 18 returns the colour as one int, and the reply is recycled once read.
        Parcel transact = transact(18, newRequestParcel());
        int readInt = transact.readInt();
        transact.recycle();
        return readInt;
    }

    @Override
    public final boolean isEqualTo(CircleDelegate circleDelegate) throws RemoteException {
        Parcel newRequestParcel = newRequestParcel();
        ParcelWriter.writeInterface(newRequestParcel, circleDelegate);
        newRequestParcel = transact(17, newRequestParcel);
        // Any nonzero int in the reply means the two circles are the same.
        boolean z = newRequestParcel.readInt() != 0;
        newRequestParcel.recycle();
        return z;
    }

    @Override
    public final void remove() throws RemoteException {
        transactVoid(1, newRequestParcel());
    }
}

/*
 * Client proxy for the bitmap descriptor factory interface; it turns getBitmapDescriptor into a
 * binder call.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import parcels.WrapperReader;
import wrapper.ObjectWrapper;

public final class BitmapDescriptorFactoryProxy extends BinderProxy implements BitmapDescriptorFactory {
    public BitmapDescriptorFactoryProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final ObjectWrapper getBitmapDescriptor(int i) throws RemoteException {
        Parcel newRequestParcel = newRequestParcel();
        newRequestParcel.writeInt(i);
        // The integer is the sole argument of call code 1, and the reply is decoded by
        // WrapperReader.readWrapper.
        return WrapperReader.readWrapper(transact(1, newRequestParcel));
    }
}

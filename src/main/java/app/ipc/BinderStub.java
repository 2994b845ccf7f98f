package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of a binder interface, receiving calls made for the given descriptor.
 */
public class BinderStub extends Binder implements IInterface {
    public BinderStub(String str) {
        // Lets queryLocalInterface return this object to same-process callers instead of a proxy.
        attachInterface(this, str);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Codes above the last user call are offered to the framework first.
        if (i > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(i, parcel, parcel2, i2)) {
                return true;
            }
        } else {
            // Throws SecurityException when the caller's token differs from this descriptor.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        // Framework codes left unhandled above also reach dispatchCall, with no descriptor check.
        return dispatchCall(i, parcel, parcel2);
    }

    // Overridden by stubs that handle incoming calls.
    public boolean dispatchCall(int i, Parcel parcel, Parcel parcel2) {
        throw null;
    }
}

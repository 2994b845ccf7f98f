/*
 * Server-side base for the marker interface, with asInterface to turn any binder into a
 * MarkerDelegate.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerStub extends BinderStub implements MarkerDelegate {
    public static MarkerDelegate asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A binder from this process yields the local object itself, and any other binder is
        // wrapped in a MarkerProxy; a null binder gives null.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        if (local instanceof MarkerDelegate) {
            return (MarkerDelegate) local;
        }
        return new MarkerProxy(binder);
    }

    protected MarkerStub() {
        super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }
}

/*
 * Server-side base for the bitmap descriptor factory interface; it registers that descriptor so
 * local callers find this object.
 */
package app.ipc;

public abstract class BitmapDescriptorFactoryStub extends BinderStub implements BitmapDescriptorFactory {
    public static final int defaultType = 0;

    protected BitmapDescriptorFactoryStub() {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}

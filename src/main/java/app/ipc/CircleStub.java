/*
 * Server-side base for the circle interface, registered under the circle delegate descriptor.
 */
package app.ipc;

public abstract class CircleStub extends BinderStub implements CircleDelegate {
    public static final int defaultType = 0;

    protected CircleStub() {
        super("com.google.android.gms.maps.model.internal.ICircleDelegate");
    }
}

package app.pharmacy;

import d5.d_2;
import d5.i_2;

public final class ResetFlagCallback implements d_2<Void> {
    public final AroundFragment host;

    public ResetFlagCallback(AroundFragment host) {
        this.host = host;
    }

    /**
     * The flag is cleared whatever the outcome, because the task argument is never read.
     */
    @Override
    public void c(i_2<Void> task) {
        host.requestingLocationUpdates = false;
    }
}

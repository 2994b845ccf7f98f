/*
 * Marks the host AroundFragment as no longer requesting location updates when the task completes,
 * whether it succeeded or not.
 */
package app.pharmacy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ResetFlagCallback implements OnCompleteListener<Void> {
    public final AroundFragment host;

    public ResetFlagCallback(AroundFragment host) {
        this.host = host;
    }

    @Override
    public void onComplete(Task<Void> task) {
        host.requestingLocationUpdates = false;
    }
}

/*
 * Clears the activity's requestingLocationUpdates flag once the watched task completes, whether it
 * succeeded or failed, since onComplete never reads the task's outcome.
 */
package app.pharmacy.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.telnolin.cinetcore.pharmacy.ci.MainActivity;

public final class ClearFlagListener implements OnCompleteListener<Void> {
    public final MainActivity activity;

    public ClearFlagListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        activity.requestingLocationUpdates = false;
    }
}

package app.pharmacy.ui;

import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.telnolin.cinetcore.pharmacy.ci.BaseDrawerActivity;
import com.telnolin.cinetcore.pharmacy.ci.models.Form;

/**
 * Waits for a task yielding a String, then passes that string to startPayment together with the
 * form, email and transaction id captured here.
 */
public final class FormSubmitListener implements OnCompleteListener {
    public final BaseDrawerActivity activity;
    public final Form form;
    public final String email, transactionId;

    public FormSubmitListener(BaseDrawerActivity activity,
                              Form form, String email, String transactionId) {
        this.activity = activity;
        this.form = form;
        this.email = email;
        this.transactionId = transactionId;
    }

    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            // Failure only shows a short toast; nothing is submitted.
            Toast.makeText(activity, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } else {
            activity.startPayment(form, (String) task.getResult(), email, transactionId);
        }
    }
}

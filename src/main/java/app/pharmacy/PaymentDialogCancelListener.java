package app.pharmacy;

import android.content.DialogInterface;

/**
 * Negative-button handler: closes the dialog through dismiss() without notifying the
 * listener.
 */
public final class PaymentDialogCancelListener implements DialogInterface.OnClickListener {
    public final PaymentMethodDialogFragment dialog;

    public PaymentDialogCancelListener(PaymentMethodDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialog.dismiss();
    }
}

/*
 * Handles the confirm button by passing the dialog's selectedIndex to the attached listener. Once
 * the dialog is detached, listener is null and the choice is dropped.
 */
package app.pharmacy;

import android.content.DialogInterface;

public final class PaymentDialogPositiveListener implements DialogInterface.OnClickListener {
    public final PaymentMethodDialogFragment dialog;

    public PaymentDialogPositiveListener(PaymentMethodDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        if (dialog.listener != null) {
            dialog.listener.onPaymentMethodSelected(dialog.selectedIndex);
        }
    }
}

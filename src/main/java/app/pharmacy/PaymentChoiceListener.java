/*
 * Records which payment method the user checks in the single-choice list by storing its index in
 * the dialog's selectedIndex, which the positive button reads.
 */
package app.pharmacy;

import android.content.DialogInterface;

public final class PaymentChoiceListener implements DialogInterface.OnClickListener {
    public final PaymentMethodDialogFragment dialog;

    public PaymentChoiceListener(PaymentMethodDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialog.selectedIndex = which;
    }
}

package app.pharmacy;

import android.content.DialogInterface;

/**
 * Without an owner it only cancels the dialog; with one, any press requests a reload, whatever
 * which is, and does nothing once the owner's listener is cleared.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {

    public final SubscriptionSuccessDialogFragment owner;

    public CancelClickListener() {
        this(null);
    }

    public CancelClickListener(SubscriptionSuccessDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (owner == null) {
            dialogInterface.cancel();
        } else if (owner.listener != null) {
            owner.listener.onReloadRequested();
        }
    }
}

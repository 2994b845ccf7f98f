package app.pharmacy;

import android.content.DialogInterface;

public final class CancelClickListener implements android.content.DialogInterface.OnClickListener {

    public final SubscriptionSuccessDialogFragment owner;

    public CancelClickListener(SubscriptionSuccessDialogFragment owner) {
        this.owner = owner;
    }

    /**
     * Any press routed here requests a reload, whatever which is. It does nothing once the owner's
     * listener is cleared.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        if (owner.listener != null) {
            owner.listener.onReloadRequested();
        }
    }
}

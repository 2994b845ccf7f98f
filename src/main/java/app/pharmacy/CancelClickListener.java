package app.pharmacy;

import android.content.DialogInterface;

/**
 * Only cancels the dialog; the index of the pressed button is ignored.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}

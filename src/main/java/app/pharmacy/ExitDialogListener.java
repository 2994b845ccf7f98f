package app.pharmacy;

import android.content.DialogInterface;

/**
 * Finishes the activity when the update is forced, otherwise cancels the dialog
 */
public final class ExitDialogListener implements DialogInterface.OnClickListener {

    public final UpdateAppDialogFragment dialog;

    public ExitDialogListener(UpdateAppDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // With forceUpdate set, every button wired to this listener exits, so a forced update can
        // never be dismissed and skipped.
        if (dialog.forceUpdate) {
            dialog.requireActivity().finish();
        } else {
            dialogInterface.cancel();
        }
    }
}

/*
 * Routes the update dialog's download button to the host's onUpdateDownload, and does nothing when
 * the dialog's listener is null.
 */
package app.pharmacy;

import android.content.DialogInterface;

class DownloadClickListener implements DialogInterface.OnClickListener {

    private final UpdateAppDialogFragment dialog;

    DownloadClickListener(UpdateAppDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (dialog.listener != null) {
            dialog.listener.onUpdateDownload();
        }
    }
}

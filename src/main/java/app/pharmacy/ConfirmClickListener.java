/*
 * Forwards a dialog click to the DrugChoiceDialog's listener with its selectedDrug and the clicked
 * value i unchanged, and does nothing when listener is null.
 */
package app.pharmacy;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    private final DrugChoiceDialog dialog;

    ConfirmClickListener(DrugChoiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (dialog.listener != null) {
            dialog.listener.onDrugChosen(dialog.selectedDrug, i);
        }
    }
}

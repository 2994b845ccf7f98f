/*
 * Turns a tap on a dialog row into the number at that index and passes it to the owning dialog's
 * listener. Taps are dropped once the dialog has detached.
 */
package app.pharmacy;

import android.content.DialogInterface;

public final class PhoneNumberClickListener implements android.content.DialogInterface.OnClickListener {

    public final PhoneDialogFragment owner;
    public final String[] phoneNumbers;

    public PhoneNumberClickListener(PhoneDialogFragment owner, String[] phoneNumbers) {
        this.owner = owner;
        this.phoneNumbers = phoneNumbers;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        if (owner.listener != null) {
            // which is the tapped row index, and it indexes the same array that setItems
            // displayed.
            owner.listener.onPhoneNumberSelected(phoneNumbers[which]);
        }
    }
}

/*
 * Shows a dialog listing the phone numbers contained in the "phone" argument. Each listed entry is
 * wired to a PhoneNumberClickListener, which passes the chosen number to the host's
 * PhoneNumberSelectionListener. The host context must implement that interface, or onAttach
 * throws.
 */
package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class PhoneDialogFragment extends AppCompatDialogFragment {

    public PhoneNumberSelectionListener listener;

    public String phone;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Stays null without arguments, and onCreateDialog needs it to be set.
            phone = arguments.getString("phone");
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhoneNumberSelectionListener) {
            listener = (PhoneNumberSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPhoneDialogFragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Spaces and "+225" are stripped before splitting. For example, "+225 01 02 / 03 04" becomes
     * "0102/0304" and then {"0102", "0304"}. If any "-" is present, only "-" splits the string.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Several numbers may be listed, separated by "-" or "/"
        String[] phoneNumbers = phone.replace(" ", "").replace("+225", "").split(phone.contains("-") ? "-" : "/");

        builder.setTitle("Appeler");
        // The same array is passed to setItems, so a row index always matches its number.
        PhoneNumberClickListener dialogListener = new PhoneNumberClickListener(this, phoneNumbers);

        builder.setItems(phoneNumbers, dialogListener);

        return builder.create();
    }

    public interface PhoneNumberSelectionListener {
        void onPhoneNumberSelected(String phone);
    }
}

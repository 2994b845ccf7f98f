package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

public class PhoneDialogFragment extends f.u_2 {

    public PhoneNumberSelectionListener listener;

    public String phone;

    @Override public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        Bundle arguments = B;
        if (arguments != null) {
            phone = arguments.getString("phone");
        }
    }

    /**
     * The host must implement PhoneNumberSelectionListener, otherwise attach throws a
     * RuntimeException.
     */
    @Override public void K(Context context) {
        super.K(context);
        if (context instanceof PhoneNumberSelectionListener) {
            listener = (PhoneNumberSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPhoneDialogFragmentInteractionListener");
        }
    }

    @Override public void P() {
        super.P();
        listener = null;
    }

    /**
     * Splits phone on "-" when present, else on "/", after dropping spaces and "+225". Example:
     * "+225 01 02 - 03 04" gives ["0102", "0304"]. A value with neither separator yields one
     * entry.
     */
    @Override public Dialog r0() {

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(q());

        // Several numbers may be listed, separated by "-" or "/"
        String[] phoneNumbers = phone.replace(" ", "").replace("+225", "").split(phone.contains("-") ? "-" : "/");

        builder.a.d = "Appeler";
        PhoneNumberClickListener dialogListener = new PhoneNumberClickListener(this, phoneNumbers);

        AlertController.b_2 controller = builder.a;
        controller.m = phoneNumbers;
        controller.o = dialogListener;

        return builder.a();
    }

    public interface PhoneNumberSelectionListener {
        void onPhoneNumberSelected(String phone);
    }
}

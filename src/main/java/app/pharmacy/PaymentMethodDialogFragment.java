package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import com.telnolin.cinetcore.pharmacy.ci.R;

/**
 * Dialog for choosing a payment method. The host must implement
 * OnPaymentMethodDialogFragmentInteractionListener to receive the chosen index.
 */
public class PaymentMethodDialogFragment extends f.u_2 {

    public String message;

    /**
     * Index into payment_method_choices. It starts at 0, is set by PaymentChoiceListener, and is
     * passed as is on the positive button.
     */
    public int selectedIndex;

    public OnPaymentMethodDialogFragmentInteractionListener listener;

    /**
     * Create an instance of this dialog fragment.
     */
    public static PaymentMethodDialogFragment newInstance(final String title, final String message) {
        PaymentMethodDialogFragment fragment = new PaymentMethodDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.k0(args);
        return fragment;
    }

    @Override
    public final void K(final Context context) {
        super.K(context);
        // Fails at attach time rather than when the positive button is pressed.
        if (context instanceof OnPaymentMethodDialogFragmentInteractionListener) {
            listener = (OnPaymentMethodDialogFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPaymentMethodDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void L(final Bundle savedInstanceState) {
        super.L(savedInstanceState);
        t0(false);
        // Fetch saved arguments
        if (B != null) {
            String title = B.getString("title");
            message = B.getString("message");
        }
    }

    @Override
    public final void P() {
        super.P();
        listener = null;
    }

    @Override
    public final Dialog r0() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(q());
        builder.a.d = message;
        builder.d(R.array.payment_method_choices, 0, new PaymentChoiceListener(this));
        PaymentDialogPositiveListener positiveListener = new PaymentDialogPositiveListener(this);
        AlertController.b_2 params = builder.a;
        params.g = "Continuer";
        params.h = positiveListener;
        // Cancelling only closes the dialog; no choice is reported.
        builder.b(new PaymentDialogCancelListener(this));

        return builder.a();
    }

    /**
     * Activity must implement this interface to fire actions related to this dialog fragment.
     */
    public interface OnPaymentMethodDialogFragmentInteractionListener {
        /**
         * Called when a payment method is selected.
         *
         * @param checkedItemIndex Index of selected payment method.
         */
        void onPaymentMethodSelected(int checkedItemIndex);

    }
}

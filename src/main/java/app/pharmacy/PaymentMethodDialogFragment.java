/*
 * Shows a non-cancelable single-choice dialog of the payment methods in
 * R.array.payment_method_choices. The three listener classes share this fragment's state:
 * PaymentChoiceListener writes selectedIndex on each tap, PaymentDialogPositiveListener reads it
 * and reports it through listener, and PaymentDialogCancelListener dismisses. The host must
 * implement OnPaymentMethodDialogFragmentInteractionListener, or onAttach throws.
 */
package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.telnolin.cinetcore.pharmacy.ci.R;

public class PaymentMethodDialogFragment extends AppCompatDialogFragment {

    public String message;

    /**
     * Starts at 0 to match the first item preselected by setSingleChoiceItems, so pressing the
     * positive button without tapping an item reports index 0.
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
        // The arguments bundle is kept across fragment recreation and read back in onCreate.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnPaymentMethodDialogFragmentInteractionListener) {
            listener = (OnPaymentMethodDialogFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPaymentMethodDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not close the dialog; it closes only through its
        // buttons, which AlertDialog dismisses after a click.
        setCancelable(false);
        // Fetch saved arguments
        if (getArguments() != null) {
            String title = getArguments().getString("title");
            message = getArguments().getString("message");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so that a button press after detaching does not call into a host that is gone.
        listener = null;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(message);
        builder.setSingleChoiceItems(R.array.payment_method_choices, 0, new PaymentChoiceListener(this));
        PaymentDialogPositiveListener positiveListener = new PaymentDialogPositiveListener(this);
        builder.setPositiveButton("Continuer", positiveListener);
        builder.setNegativeButton(android.R.string.cancel, new PaymentDialogCancelListener(this));

        return builder.create();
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

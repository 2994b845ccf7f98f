/*
 * Shows an alert that can't be cancelled, telling the user the subscription succeeded and when it
 * expires. newInstance stores the raw expiration string in the arguments. onCreate parses it with
 * the pattern yyyy-MM-dd H:m:s and formats it with date, time and year for the device locale.
 * onCreateDialog runs later and puts that text into the message. The host must implement
 * OnReloadAppListener.
 */
package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class SubscriptionSuccessDialogFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    public SubscriptionSuccessDialogFragment.OnReloadAppListener listener;

    /**
     * The raw string from the arguments; formattedExpirationDate stays null when it is missing or
     * fails to parse.
     */
    public String expirationDate;
    public String formattedExpirationDate;

    /**
     * The raw date string is stored under "expiration_date" and read back and formatted in onCreate.
     */
    public static SubscriptionSuccessDialogFragment newInstance(String expirationDate) {
        final SubscriptionSuccessDialogFragment fragment = new SubscriptionSuccessDialogFragment();
        final Bundle args = new Bundle();

        args.putString("expiration_date", expirationDate);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the context implements OnReloadAppListener, so listener is non-null from
        // here until onDetach clears it.
        if (context instanceof SubscriptionSuccessDialogFragment.OnReloadAppListener) {
            listener = (SubscriptionSuccessDialogFragment.OnReloadAppListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnReloadAppDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not dismiss the dialog; only the OK button closes
        // it.
        setCancelable(false);

        final Bundle args = getArguments();
        if(args != null){
            expirationDate = args.getString("expiration_date");

            if(expirationDate != null){
                // Single-letter H, m and s accept one- or two-digit fields, so both 9:5:0 and
                // 09:05:00 parse; the default time zone applies.
                DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");

                try {
                    long dateTime = inputDateFormat.parse(expirationDate).getTime();

                    int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

                    // formatDateTime renders the instant in the device's locale and time zone with
                    // date, year and time shown.
                    formattedExpirationDate = DateUtils.formatDateTime(getContext(), dateTime, flags);

                } catch (ParseException e) {
                    // A parse failure is only logged and leaves formattedExpirationDate null; the
                    // dialog is still built.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Abonnement effectué avec succès");
        builder.setCancelable(false);

        builder.setMessage("Votre abonnement expire le "+ formattedExpirationDate +". Nous vous recommandons de relancer l'application pour appliquer les modifications à votre compte.");
        builder.setPositiveButton(android.R.string.ok, new CancelClickListener(this));

        return builder.create();
    }

    /**
     * Implemented by the host; onAttach throws if it is missing.
     */
    public interface OnReloadAppListener {
        void onReloadRequested();
    }
}

package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Confirms a subscription and shows its expiration date, formatted for the device locale.
 */
public class SubscriptionSuccessDialogFragment extends androidx.fragment.app.l_2 {

    public SubscriptionSuccessDialogFragment.OnReloadAppListener listener;

    public String expirationDate;
    public String formattedExpirationDate;

    /**
     * The raw date string is stored under "expiration_date" and read back and formatted in L.
     */
    public static SubscriptionSuccessDialogFragment newInstance(String expirationDate) {
        final SubscriptionSuccessDialogFragment fragment = new SubscriptionSuccessDialogFragment();
        final Bundle args = new Bundle();

        args.putString("expiration_date", expirationDate);

        fragment.k0(args);

        return fragment;
    }

    @Override
    public final void K(Context context) {
        super.K(context);
        // Throws unless the context implements OnReloadAppListener, so listener is non-null from
        // here until P clears it.
        if (context instanceof SubscriptionSuccessDialogFragment.OnReloadAppListener) {
            listener = (SubscriptionSuccessDialogFragment.OnReloadAppListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnReloadAppDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        t0(false);

        final Bundle args = B;
        // With no bundle or no date, formattedExpirationDate stays null.
        if(args != null){
            expirationDate = args.getString("expiration_date");

            if(expirationDate != null){
                // H, m and s accept one or two digits, so both 9:5:0 and 09:05:00 parse. The
                // result is read in the default time zone.
                DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");

                try {
                    long dateTime = inputDateFormat.parse(expirationDate).getTime();

                    // FORMAT_SHOW_YEAR keeps the year even for dates in the current year.
                    int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

                    formattedExpirationDate = DateUtils.formatDateTime(q(), dateTime, flags);

                } catch (ParseException e) {
                    // After a parse failure formattedExpirationDate stays null.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void P() {
        super.P();
        listener = null;
    }

    @Override
    public final Dialog r0() {

        final androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(q());
        builder.a.d = "Abonnement effectué avec succès";
        builder.a.k = false;

        // A null formattedExpirationDate is concatenated as the text "null".
        builder.a.f = "Votre abonnement expire le "+ formattedExpirationDate +". Nous vous recommandons de relancer l'application pour appliquer les modifications à votre compte.";
        builder.c(android.R.string.ok, new CancelClickListener(this));

        return builder.a();
    }

    public interface OnReloadAppListener {
        void onReloadRequested();
    }
}

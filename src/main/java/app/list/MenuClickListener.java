/*
 * Routes a tap on a home menu entry to the matching screen, using MainActivity's shared
 * preferences to decide whether data must be downloaded first or a subscription is needed. Each
 * entry that opens a screen opens BaseDrawerActivity, all but the on-call entry with a "menu"
 * extra naming the section. When local data is missing or stale, an update dialog fragment is
 * shown instead. The three subscription-gated entries fall back to a payment dialog for users in
 * Ivory Coast and to a short toast for everyone else.
 */
package app.list;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.pharmacy.UpdateFragment;
import app.pharmacy.DrugsUpdateFragment;
import app.pharmacy.PharmaciesUpdateFragment;

import utils.DateRangeChecker;

import com.telnolin.cinetcore.pharmacy.ci.BaseDrawerActivity;
import com.telnolin.cinetcore.pharmacy.ci.MainActivity;
import com.telnolin.cinetcore.pharmacy.ci.R;

import java.util.Date;

public final class MenuClickListener implements View.OnClickListener {

    public final MenuAdapter adapter;
    public final String menuTitle;

    public MenuClickListener(MenuAdapter adapter, String menuTitle) {
        this.adapter = adapter;
        this.menuTitle = menuTitle;
    }

    @Override
    public void onClick(View v) {
        // The adapter's listener must be MainActivity; any other listener makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) adapter.listener;
        switch (menuTitle) {
            case "Prix de médicaments":
                // The subscribed preference, false when unset, is stored in activity.isSubscribed
                // and then tested, so the activity's flag is refreshed on every tap of a gated
                // entry.
                if (activity.isSubscribed = activity.preferences.getBoolean(activity.getString(R.string.pref_key_subscribed), false)) {
                    // A drugs-fetched value of 0 means no drug list is stored yet, so the update
                    // fragment downloads it first; any other value, even 2, opens the drug
                    // section.
                    if (activity.preferences.getInt(activity.getString(R.string.pref_key_drugs_fetched), 0) == 0) {
                        new DrugsUpdateFragment().show(activity.getSupportFragmentManager(), "UpdateDrugsFragment");
                    } else {
                        Intent intent = new Intent(activity, BaseDrawerActivity.class);
                        intent.putExtra("menu", R.id.nav_drug);
                        activity.startActivity(intent);
                    }
                } else if (activity.isInIvoryCoast()) {
                    activity.showPaymentMethodDialog(activity.getString(R.string.payment_method_dialog_fragment_title_no_subscribed),
                            activity.getString(R.string.payment_method_dialog_fragment_message_no_subscribed));
                } else {
                    Toast.makeText(activity, activity.getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                }
                break;

            case "Actu Santé": {
                Intent intent = new Intent(activity, BaseDrawerActivity.class);
                intent.putExtra("menu", R.id.nav_infos);
                activity.startActivity(intent);
                break;
            }

            case "Pharmacies de garde": {
                // When these were never saved, period, begin and end default to empty strings and
                // the fetched flag defaults to 0.
                String period = activity.preferences.getString(activity.getString(R.string.pref_key_period), "");
                int fetched = activity.preferences.getInt(activity.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
                String begin = activity.preferences.getString(activity.getString(R.string.pref_key_begin), "");
                String end = activity.preferences.getString(activity.getString(R.string.pref_key_end), "");
                // DateRangeChecker tests the current date against the stored begin and end
                // strings.
                boolean outdated = !DateRangeChecker.isInRange(new Date(), begin, end);
                // The list opens only when all three conditions hold. For example, a stored period
                // with fetched 1 but an end already past makes outdated true, so the update
                // fragment is shown.
                if (!period.isEmpty() && fetched != 0 && !outdated) {
                    // Opens the drawer activity without a menu extra, unlike every other entry
                    // here.
                    activity.startActivity(new Intent(activity, BaseDrawerActivity.class));
                } else {
                    new PharmaciesUpdateFragment().show(activity.getSupportFragmentManager(), "UpdateOnCallFragment");
                }
                break;
            }

            case "Faire un don":
                // Donations open only in Ivory Coast, with no subscription check.
                if (activity.isInIvoryCoast()) {
                    Intent intent = new Intent(activity, BaseDrawerActivity.class);
                    intent.putExtra("menu", R.id.nav_donation);
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                }
                break;

            case "A proximité":
                if (activity.isSubscribed = activity.preferences.getBoolean(activity.getString(R.string.pref_key_subscribed), false)) {
                    Intent intent = new Intent(activity, BaseDrawerActivity.class);
                    intent.putExtra("menu", R.id.nav_near);
                    activity.startActivity(intent);
                } else if (activity.isInIvoryCoast()) {
                    activity.showPaymentMethodDialog(activity.getString(R.string.payment_method_dialog_fragment_title_no_subscribed),
                            activity.getString(R.string.payment_method_dialog_fragment_message_no_subscribed));
                } else {
                    Toast.makeText(activity, activity.getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                }
                break;

            case "Bons & Assurances":
                if (activity.isSubscribed = activity.preferences.getBoolean(activity.getString(R.string.pref_key_subscribed), false)) {
                    // Unlike the drug check, only a value of exactly 1 opens the coupons; 0, 2 or
                    // any other value shows the update fragment.
                    if (activity.preferences.getInt(activity.getString(R.string.pref_key_coupons_fetched), 0) == 1) {
                        Intent intent = new Intent(activity, BaseDrawerActivity.class);
                        intent.putExtra("menu", R.id.nav_coupon);
                        activity.startActivity(intent);
                    } else {
                        new UpdateFragment().show(activity.getSupportFragmentManager(), "UpdateCouponsFragment");
                    }
                } else if (activity.isInIvoryCoast()) {
                    activity.showPaymentMethodDialog(activity.getString(R.string.payment_method_dialog_fragment_title_no_subscribed),
                            activity.getString(R.string.payment_method_dialog_fragment_message_no_subscribed));
                } else {
                    Toast.makeText(activity, activity.getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                }
                break;

            // A title with no case here, such as one not among MenuAdapter's strings, does
            // nothing.
            default:
                break;
        }
    }
}

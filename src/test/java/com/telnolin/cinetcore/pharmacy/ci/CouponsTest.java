/*
 * Opens BaseDrawerActivity on a chosen menu entry and follows the coupon screens: the update
 * dialog that downloads coupons and pharmacies, the search that lists pharmacies taking a coupon,
 * failure and retry, and the gates for non-subscribers. open, dialog and content are shared with
 * the donation and drug price tests, which look up screens the same way.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.count;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.pref;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.pharmacy.CouponFragment;
import app.pharmacy.PaymentMethodDialogFragment;
import app.pharmacy.PharmacyDetailsFragment;

/** Job 7: coupons, from BaseDrawerActivity's nav_coupon, for a subscriber; and the gates of the paid screens. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    /**
     * The "menu" extra selects the starting entry. setup() takes the activity through create,
     * start and resume.
     */
    static BaseDrawerActivity open(int menu) {
        Intent intent = new Intent(TestSupport.context(), BaseDrawerActivity.class).putExtra("menu", menu);
        return Robolectric.buildActivity(BaseDrawerActivity.class, intent).setup().get();
    }

    /**
     * Dialogs are found by their fragment tag, which is the fragment's class name.
     */
    static DialogFragment dialog(BaseDrawerActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static Fragment content(BaseDrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Coupons are not fetched yet, so opening nav_coupon shows the update dialog instead of the
     * search screen.
     */
    @Test
    public void notFetchedCouponsAreDownloadedThenSearchListsThePharmaciesTakingTheCoupon() {
        TestSupport.subscribe();
        BaseDrawerActivity activity = open(R.id.nav_coupon);
        DialogFragment update = dialog(activity, "UpdateCouponsFragment");
        waitFor(() -> update.getView().findViewById(R.id.success).getVisibility() == View.VISIBLE);
        assertEquals(4, count(ProviderContract.CouponTable.CONTENT_URI));
        // The coupon update also fills the 10 pharmacies and sets both pharmacy flags and the
        // on-call version.
        assertEquals(10, count(ProviderContract.PharmacyTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_coupons_fetched));
        assertEquals(1, pref(R.string.pref_key_version_coupons));
        assertEquals(1, pref(R.string.pref_key_pharmacies_fetched));
        assertEquals(1, pref(R.string.pref_key_pharmacies_on_call_fetched));
        assertEquals(TestSupport.onCallVersion(), pref(R.string.pref_key_version_pharmacies));
        update.dismiss();

        // Once the flag is 1, selecting the entry again opens CouponFragment.
        activity.selectMenuItem(activity.navigationView.getMenu().findItem(R.id.nav_coupon));
        waitFor(() -> content(activity) instanceof CouponFragment);
        View root = content(activity).getView();
        AutoCompleteTextView coupon = root.findViewById(R.id.coupon);
        coupon.setText("com");
        waitFor(() -> coupon.getAdapter().getCount() == 1);
        // Writes back the suggestion's own string, as picking it from the dropdown would.
        coupon.setText(((CursorAdapter) coupon.getAdapter()).getFilter().convertResultToString(coupon.getAdapter().getItem(0)));
        ((AutoCompleteTextView) root.findViewById(R.id.township)).setText("Yopougon");
        root.findViewById(R.id.send).performClick();
        ListView results = root.findViewById(R.id.results);
        waitFor(() -> results.getCount() > 0);
        assertEquals(1, results.getCount());
        assertTrue(((TextView) root.findViewById(R.id.pharmacies_msg)).getText().toString().endsWith("accepte le bon ASCOMA à Yopougon"));

        results.performItemClick(null, 0, results.getItemIdAtPosition(0));
        waitFor(() -> content(activity) instanceof PharmacyDetailsFragment);
        // The single result opens the details of pharmacy 110 by its content URI.
        assertEquals(ProviderContract.PharmacyTable.buildUri(110), content(activity).getArguments().getParcelable("uri"));
    }

    /** Jobs 7 and 8: both update dialogs, with the coupons and drugs steps failing on the server. */
    @Test
    public void failedUpdatesShowTheErrorKeepTheirFlagAt0AndRetryDownloads() {
        TestSupport.subscribe();
        // Both update dialogs fail: coupons on "coupons", drugs on "drugs".
        TestSupport.server().failing.addAll(Arrays.asList("coupons", "drugs"));
        BaseDrawerActivity activity;
        try {
            activity = open(R.id.nav_coupon);
            activity.selectMenuItem(activity.navigationView.getMenu().findItem(R.id.nav_drug));
            // A dialog becomes cancelable once its download has ended, so this waits until both
            // have failed.
            waitFor(() -> dialog(activity, "UpdateCouponsFragment").isCancelable() && dialog(activity, "UpdateDrugsFragment").isCancelable());
        } finally {
            TestSupport.server().failing.clear();
        }
        for (String tag : new String[]{"UpdateCouponsFragment", "UpdateDrugsFragment"}) {
            View view = dialog(activity, tag).getView();
            assertEquals(View.VISIBLE, view.findViewById(R.id.retry_layout).getVisibility());
            assertEquals(activity.getString(R.string.unknown_error), ((TextView) view.findViewById(R.id.error)).getText().toString());
        }
        assertEquals(0, pref(R.string.pref_key_coupons_fetched));
        assertEquals(0, pref(R.string.pref_key_drugs_fetched));

        // The server answers again, so the retry succeeds. The wait is on the on-call flag because
        // the pharmacies step finishes after the coupons step.
        dialog(activity, "UpdateCouponsFragment").getView().findViewById(R.id.retry).performClick();
        waitFor(() -> pref(R.string.pref_key_pharmacies_on_call_fetched) == 1);
        assertEquals(1, pref(R.string.pref_key_coupons_fetched));
    }

    @Test
    public void aNonSubscriberGetsTheToastOutsideIvoryCoastAndThePaymentDialogInside() {
        // Without a subscription or an Ivory Coast country code, the feature is refused with a
        // toast.
        BaseDrawerActivity activity = open(R.id.nav_coupon);
        assertEquals(activity.getString(R.string.not_authorized_feature), ShadowToast.getTextOfLatestToast());

        // With the network country set to "ci", the same refusal offers payment instead. Idling
        // the looper commits the dialog, and no content fragment is added.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ci");
        activity.selectMenuItem(activity.navigationView.getMenu().findItem(R.id.nav_drug));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PaymentMethodDialogFragment") instanceof PaymentMethodDialogFragment);
        assertNull(content(activity));
    }
}

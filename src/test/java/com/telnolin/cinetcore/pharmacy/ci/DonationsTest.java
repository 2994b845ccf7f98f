/*
 * Follows the donation screens of BaseDrawerActivity: the list downloaded from the server, the
 * details form that starts MyCinetPayActivity with its extras, a reload after a failed download,
 * and the refusal outside Ivory Coast. Both recreation tests keep the ActivityController so that
 * recreate() can rebuild the same activity.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.CouponsTest.content;
import static com.telnolin.cinetcore.pharmacy.ci.CouponsTest.open;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.pharmacy.DonationDetailsFragment;
import app.pharmacy.ui.SilentWebAppHandler;

/** Job 10: donations, from BaseDrawerActivity's nav_donation, in Ivory Coast only. */
@RunWith(RobolectricTestRunner.class)
public class DonationsTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void aDonationFromTheListStartsThePaymentScreenWithItsExtras() {
        // The SIM country "ci" lets the donation screen open.
        shadowOf(TestSupport.context().getSystemService(TelephonyManager.class)).setSimCountryIso("ci");
        BaseDrawerActivity activity = open(R.id.nav_donation);
        RecyclerView list = content(activity).getView().findViewById(R.id.donation_list);
        // Position 1 is the second donation, and its view must be laid out before it can be
        // clicked.
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);

        ImageView logo = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.donation_image);
        // Picasso hands its decoded pictures on in batches after 200 ms of the (paused) clock.
        waitFor(() -> {
            // Each sleep moves the paused clock on 50 ms, so four passes reach the 200 ms batch.
            SystemClock.sleep(50);
            return logo.getDrawable() != null;
        });

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> content(activity) instanceof DonationDetailsFragment);
        View details = content(activity).getView();
        ((EditText) details.findViewById(R.id.details_donation_amount)).setText("500");
        details.findViewById(R.id.details_donation_donate).performClick();

        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCinetPayActivity.class.getName(), payment.getComponent().getClassName());
        // The second donation carries the id 1.
        assertEquals(1, payment.getIntExtra("donation", 0));
        assertEquals(500, payment.getIntExtra("amount", 0));
        assertEquals("Don à Santé pour Tous Côte d'Ivoire", payment.getStringExtra("description"));
        assertEquals(45, payment.getStringExtra("transaction_id").length());
        // Building the payment screen shows its WebView as the first child of the content view,
        // with SilentWebAppHandler as its "Android" JavaScript interface.
        MyCinetPayActivity screen = Robolectric.buildActivity(MyCinetPayActivity.class, payment).setup().get();
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getJavascriptInterface("Android") instanceof SilentWebAppHandler);
    }

    /**
     * Same as CouponsTest.open, but returns the controller so tests can call recreate().
     */
    private static ActivityController<BaseDrawerActivity> donations() {
        return Robolectric.buildActivity(BaseDrawerActivity.class,
                new Intent(TestSupport.context(), BaseDrawerActivity.class).putExtra("menu", R.id.nav_donation)).setup();
    }

    @Test
    public void aListThatFailedToLoadIsDownloadedAgainWhenTheScreenIsRecreated() {
        shadowOf(TestSupport.context().getSystemService(TelephonyManager.class)).setSimCountryIso("ci");
        // The list download fails and the screen shows its empty view.
        TestSupport.server().failing.add("donations");
        ActivityController<BaseDrawerActivity> controller;
        try {
            controller = donations();
            View empty = content(controller.get()).getView().findViewById(R.id.donation_empty);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
        } finally {
            TestSupport.server().failing.clear();
        }
        // Recreating after the server answers again downloads the list a second time, giving 2
        // donations.
        controller.recreate();

        RecyclerView list = content(controller.get()).getView().findViewById(R.id.donation_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void outsideIvoryCoastDonationsShowTheToastAndTheEmptyScreenSurvivesRecreation() {
        // With no country code set, no content is added and only the toast appears. After
        // recreation there is still no content.
        ActivityController<BaseDrawerActivity> controller = donations();
        assertNull(content(controller.get()));
        assertEquals(controller.get().getString(R.string.not_authorized_feature), ShadowToast.getTextOfLatestToast());

        controller.recreate();
        assertNull(content(controller.get()));
    }
}

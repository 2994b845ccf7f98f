/*
 * Opens the drawer's synchronize item on MainActivity and checks the DownloadOptionsDialogFragment
 * it shows. The tests cover which content checkboxes a user may pick, how send locks the dialog
 * until every picked download ends, the check or error mark each row gets, and what lands in the
 * tables and preferences. setUp stores a later-start state so that only the dialog's own downloads
 * touch the database. send is the shared step that clicks, checks the lock and waits for the
 * unlock.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.count;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.pref;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.prefs;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.pharmacy.DownloadOptionsDialogFragment;

/** Job 12: the drawer's synchronize item downloads what the user picks. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeTest {
    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.startWorkManager();
        // A later start: the first downloads are done and the on-call period is current, so the home
        // screen queues no download of its own.
        prefs().edit().putString(TestSupport.context().getString(R.string.pref_key_email), "a@b.ci")
                .putInt(TestSupport.context().getString(R.string.pref_key_townships_fetched), 1)
                .putInt(TestSupport.context().getString(R.string.pref_key_pharmacies_fetched), 1)
                .putString(TestSupport.context().getString(R.string.pref_key_begin), "2000-01-01 00:00:00")
                .putString(TestSupport.context().getString(R.string.pref_key_end), "2999-01-01 00:00:00")
                .commit();
    }

    @After
    public void tearDown() {
        // Clears the refused requests so that a failing step set by one test does not reach the
        // next.
        TestSupport.server().failing.clear();
    }

    private static DownloadOptionsDialogFragment open() {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static DownloadOptionsDialogFragment open(MainActivity activity) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Idling the main looper lets the dialog fragment be added before it is looked up by its
        // tag, UpdateAllFragment.
        drawer.getMenu().performIdentifierAction(R.id.nav_synchronize, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (DownloadOptionsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UpdateAllFragment");
    }

    private static void send(DownloadOptionsDialogFragment dialog) {
        dialog.sendButton.performClick();
        // The button must be disabled right after the click, which shows the downloads are under
        // way, and enabled again once they end, with the close button then shown.
        assertFalse(dialog.sendButton.isEnabled());
        waitFor(() -> dialog.sendButton.isEnabled());
        assertEquals(View.VISIBLE, dialog.closeButton.getVisibility());
    }

    private static void assertMark(int drawable, ImageView done) {
        assertEquals(View.VISIBLE, done.getVisibility());
        // getCreatedFromResId tells which drawable resource the mark was set from: the check or
        // the download error.
        assertEquals(drawable, shadowOf(done.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pharmaciesAndDrugsPickedFillBothTablesAndUnlock() {
        // Drugs and coupons can only be picked by a subscriber, so the subscription is stored
        // before the dialog opens.
        TestSupport.subscribe();
        DownloadOptionsDialogFragment dialog = open();
        dialog.pharmaCheckbox.performClick();
        dialog.drugsCheckbox.performClick();

        send(dialog);

        assertEquals(10, count(ProviderContract.PharmacyTable.CONTENT_URI));
        assertEquals(8, count(ProviderContract.DrugTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_pharmacies_on_call_fetched));
        assertEquals(1, pref(R.string.pref_key_drugs_fetched));
        // The stored pharmacies version must match the on-call version that TestSupport reports,
        // so the test follows the test data.
        assertEquals(TestSupport.onCallVersion(), pref(R.string.pref_key_version_pharmacies));
        assertEquals(2, pref(R.string.pref_key_version_drugs));
        assertMark(R.drawable.check, dialog.pharmaDone);
        assertMark(R.drawable.check, dialog.drugsDone);
        assertEquals(View.GONE, dialog.pharmaProgress.getVisibility());
        assertEquals(View.GONE, dialog.drugsProgress.getVisibility());
    }

    @Test
    public void couponsPickedRunCouponsTownshipsPharmaciesThenOnCall() {
        TestSupport.subscribe();
        DownloadOptionsDialogFragment dialog = open();
        dialog.couponsCheckbox.performClick();

        send(dialog);

        assertEquals(4, count(ProviderContract.CouponTable.CONTENT_URI));
        assertEquals(5, count(ProviderContract.TownshipTable.CONTENT_URI));
        assertEquals(10, count(ProviderContract.PharmacyTable.CONTENT_URI));
        try (Cursor onCall = TestSupport.context().getContentResolver().query(
                ProviderContract.PharmacyTable.CONTENT_URI, null, "status = ?", new String[]{"1"}, null)) {
            // Five of the 10 pharmacies carry status 1, set by the on-call step that runs last in
            // this chain.
            assertEquals(5, onCall.getCount());
        }
        assertEquals(1, pref(R.string.pref_key_coupons_fetched));
        assertEquals(1, pref(R.string.pref_key_version_coupons));
        assertEquals(TestSupport.onCallVersion(), pref(R.string.pref_key_version_pharmacies));
        assertMark(R.drawable.check, dialog.couponsDone);
        // Drugs were not picked, so their table stays empty.
        assertEquals(0, count(ProviderContract.DrugTable.CONTENT_URI));
    }

    @Test
    public void aDialogLeftWhileItDownloadsDropsItsAnswersAndTheRecreatedOneDownloadsAgain() {
        // The imports run on the thread that starts them, so a crash in one fails the test as it ends the app.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DownloadOptionsDialogFragment left = open(controller.get());
        left.pharmaCheckbox.performClick();
        left.sendButton.performClick();
        // The townships are in; the pharmacies are on their way when the screen turns.
        waitFor(() -> count(ProviderContract.TownshipTable.CONTENT_URI) == 5);
        // recreate destroys the activity and its dialog while the pharmacies download is still
        // running, then rebuilds both, and the new dialog is found by the same tag.
        controller.recreate();

        DownloadOptionsDialogFragment dialog = (DownloadOptionsDialogFragment)
                controller.get().getSupportFragmentManager().findFragmentByTag("UpdateAllFragment");
        // setChecked rather than performClick, so the box ends up checked whatever state it was
        // restored in; a click would uncheck a box that came back checked.
        dialog.pharmaCheckbox.setChecked(true);
        send(dialog);
        // The second dialog's own download must still fill all 10 pharmacies and set the flag,
        // even with the left dialog's answers arriving late.
        assertEquals(10, count(ProviderContract.PharmacyTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_pharmacies_on_call_fetched));
        assertMark(R.drawable.check, dialog.pharmaDone);
    }

    @Test
    public void nothingPickedShowsTheToastAndSendsNothing() {
        DownloadOptionsDialogFragment dialog = open();

        // Send with no box checked.
        dialog.sendButton.performClick();

        assertEquals("Vous devez sélectionner au moins un contenu à télécharger.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.sendButton.isEnabled());
        assertEquals(View.VISIBLE, dialog.closeButton.getVisibility());
        // No API service was created, so no request went out, and the dialog stays unlocked.
        assertEquals(null, dialog.apiService);
    }

    @Test
    public void nonSubscriberCannotPickDrugsOrCoupons() {
        DownloadOptionsDialogFragment dialog = open();

        assertTrue(dialog.pharmaCheckbox.isEnabled());
        // Without a stored subscription only the pharmacies box can be picked.
        assertFalse(dialog.drugsCheckbox.isEnabled());
        assertFalse(dialog.couponsCheckbox.isEnabled());
    }

    @Test
    public void failingStepMarksItsRowWithTheErrorAndStillUnlocks() {
        // Only the drugs request is refused while pharmacies succeed, so the error mark, the flag
        // at 0 and the empty drug table belong to the drugs row alone.
        TestSupport.server().failing.add("drugs");
        TestSupport.subscribe();
        DownloadOptionsDialogFragment dialog = open();
        dialog.pharmaCheckbox.performClick();
        dialog.drugsCheckbox.performClick();

        send(dialog);

        assertMark(R.drawable.download_error, dialog.drugsDone);
        assertMark(R.drawable.check, dialog.pharmaDone);
        assertEquals(0, pref(R.string.pref_key_drugs_fetched));
        assertEquals(0, count(ProviderContract.DrugTable.CONTENT_URI));
        // The failure is also reported with the generic unknown_error toast, and send above has
        // already checked that the dialog unlocked.
        assertEquals(TestSupport.context().getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }
}

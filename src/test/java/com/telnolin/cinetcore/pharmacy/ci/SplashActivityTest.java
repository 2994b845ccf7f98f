/*
 * Runs SplashActivity against the test server and checks what it downloads on a first start and on
 * a subscriber's later start, where it stops on a failure, and what its retry button resumes. Each
 * test waits for the activity to start its next screen, then reads the tables and the fetched
 * flags in shared preferences. server().failing holds the requests the server refuses, and it is
 * cleared after every test so a failure never leaks into the next one.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.count;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.pref;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.prefs;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.server;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: what SplashActivity downloads before the home screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        server();
    }

    @After
    public void tearDown() {
        server().failing.clear();
    }

    private static Intent launch(SplashActivity activity) {
        // The downloads end in the background, so the next started activity is peeked at
        // repeatedly without being consumed, and only then taken off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitForRetry(SplashActivity activity) {
        // A failed step shows the retry layout with the generic unknown_error text, whichever step
        // failed.
        waitFor(() -> activity.retryLayout.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.unknown_error), activity.errorText.getText().toString());
    }

    private static String key(int id) {
        return TestSupport.context().getString(id);
    }

    /** A later start of a subscriber, stored as SubscriptionCallback stores it, with these fetch flags. */
    private static void subscriber(int couponsFetched, int drugsFetched) {
        // Writes the subscribed state, an expiry far ahead, a non-empty period and the two fetch
        // flags, where 0 means not yet fetched and 1 means fetched.
        prefs().edit().putString(key(R.string.pref_key_period), "Du lundi au lundi")
                .putBoolean(key(R.string.pref_key_subscribed), true)
                .putString(key(R.string.pref_key_expiration_date), "2099-01-01 0:0:0")
                .putInt(key(R.string.pref_key_coupons_fetched), couponsFetched)
                .putInt(key(R.string.pref_key_drugs_fetched), drugsFetched).commit();
    }

    private static SplashActivity subscriberStart(int couponsFetched, int drugsFetched) {
        subscriber(couponsFetched, drugsFetched);
        // The preferences are written before the activity is built, because setup runs its
        // lifecycle at once and each test varies only these values.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstStartDownloadsTownshipsPharmaciesAndOnCallListThenOpensHome() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // On a first start townships, pharmacies and the on-call list must all be stored before
        // MainActivity opens, and the period must be stored as well.
        Intent next = launch(activity);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, count(ProviderContract.TownshipTable.CONTENT_URI));
        assertEquals(10, count(ProviderContract.PharmacyTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_townships_fetched));
        assertEquals(1, pref(R.string.pref_key_pharmacies_fetched));
        assertEquals(1, pref(R.string.pref_key_pharmacies_on_call_fetched));
        assertFalse(prefs().getString(activity.getString(R.string.pref_key_period), "").isEmpty());
    }

    @Test
    public void failedFirstStartStepShowsRetryAndRetryResumesAtThatStep() {
        // Townships succeed and pharmacies fail, so the townships flag is 1 while the pharmacies
        // flag stays 0.
        server().failing.add("pharmacies");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForRetry(activity);
        assertEquals(1, pref(R.string.pref_key_townships_fetched));
        assertEquals(0, pref(R.string.pref_key_pharmacies_fetched));

        // The townships step, now failing, must not be asked again.
        server().failing.clear();
        // Retrying with townships now refused proves that retry starts at the pharmacies step: a
        // repeated townships request would fail and never reach MainActivity.
        server().failing.add("townships");
        activity.retryButton.performClick();

        assertEquals(MainActivity.class.getName(), launch(activity).getComponent().getClassName());
        assertEquals(10, count(ProviderContract.PharmacyTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_pharmacies_on_call_fetched));
    }

    @Test
    public void subscriberWithNothingFetchedSyncsCouponsAndDrugsThenOpensHome() {
        // With both flags at 0, coupons and drugs are downloaded (4 and 8 rows) and each flag
        // becomes 1.
        SplashActivity activity = subscriberStart(0, 0);

        assertEquals(MainActivity.class.getName(), launch(activity).getComponent().getClassName());
        assertEquals(4, count(ProviderContract.CouponTable.CONTENT_URI));
        assertEquals(8, count(ProviderContract.DrugTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_coupons_fetched));
        assertEquals(1, pref(R.string.pref_key_drugs_fetched));
        // The versions of stubs/data/coupons.json and drugs.json, read from the config.
        assertEquals(1, pref(R.string.pref_key_version_coupons));
        assertEquals(2, pref(R.string.pref_key_version_drugs));
    }

    @Test
    public void subscriberSyncsOnlyWhatIsMissing() {
        // Everything fetched: straight to the home screen, nothing downloaded.
        assertNotNull(shadowOf(subscriberStart(1, 1)).getNextStartedActivity());
        // The next activity is read without waiting, so with everything fetched the home screen is
        // started during setup itself, and both tables stay empty.
        assertEquals(0, count(ProviderContract.CouponTable.CONTENT_URI) + count(ProviderContract.DrugTable.CONTENT_URI));

        // Each subscriberStart rewrites the flags and builds a fresh activity. Rows stored by an
        // earlier start stay, so the counts in this test build on one another.
        launch(subscriberStart(0, 1));
        assertEquals(4, count(ProviderContract.CouponTable.CONTENT_URI));
        // Drugs are flagged fetched and so are skipped, leaving the drug table empty.
        assertEquals(0, count(ProviderContract.DrugTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_version_coupons));

        launch(subscriberStart(1, 0));
        assertEquals(8, count(ProviderContract.DrugTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_drugs_fetched));
        assertEquals(2, pref(R.string.pref_key_version_drugs));
    }

    @Test
    public void failedCouponsSyncKeepsTheDrugsAndRetryRepeatsTheCouponsSync() {
        // With config2 refused and drugs flagged fetched, the coupons sync is the one step
        // attempted, and it fails.
        server().failing.add("config2");
        subscriber(0, 1);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForRetry(activity);
        // The failure leaves the drugs flag at 1: an earlier fetch is not undone.
        assertEquals(1, pref(R.string.pref_key_drugs_fetched));

        server().failing.clear();
        // Retry repeats only the coupons sync. The empty township table shows that no first-start
        // download ran for a subscriber.
        activity.retryButton.performClick();

        assertEquals(MainActivity.class.getName(), launch(activity).getComponent().getClassName());
        assertEquals(4, count(ProviderContract.CouponTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_coupons_fetched));
        assertEquals(0, count(ProviderContract.TownshipTable.CONTENT_URI));
    }
}

/*
 * Runs each download worker through WorkManager against the server from TestSupport and checks the
 * rows it leaves, its fetched flag, its stored version and its final notification. The DOWNLOADS
 * table drives three of the tests, and fresh() resets preferences, rows and notifications before
 * each entry so the entries don't see each other's results. run() enqueues one request and blocks
 * until it reaches a final state. The on-call tests depend on the begin and end preferences, and
 * the later tests first fill the pharmacy table so that on-call downloads have rows to mark.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.PushMessagesTest.key;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.context;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.pref;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.prefs;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.telnolin.cinetcore.pharmacy.ci.R.string.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.workers.AddDeviceWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.CheckOnCallUpdateWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.CheckUserSubscriptionWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetCouponsWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetDrugsWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetPharmaciesOnCallWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetPharmaciesWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetTownshipsWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;

import stub.server.PharmacyServer;

/** Job 15: the workers, run by WorkManager against the stand-in server (versions: pharma by the week, drugs 2, coupons 1). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /** A download worker: its notification, the rows it fills, its flag and version, its final texts. */
    private static final class Download {
        /**
         * The worker class is enqueued directly, and its simple name labels every assertion.
         */
        final Class<? extends ListenableWorker> worker;
        /**
         * id is the notification id and rows is the expected count in table. flag and versionKey
         * are preference key resources, version is the value expected under versionKey, and
         * success and error are string resources for the final notification text.
         */
        final int id, rows, flag, versionKey, version, success, error;
        final Uri table;
        final boolean onCall, gated;

        Download(Class<? extends ListenableWorker> worker, int id, Uri table, boolean onCall, int rows, int flag,
                 int versionKey, int version, boolean gated, int success, int error) {
            this.worker = worker; this.id = id; this.table = table; this.onCall = onCall; this.rows = rows;
            this.flag = flag; this.versionKey = versionKey; this.version = version; this.gated = gated;
            this.success = success; this.error = error;
        }
    }

    private static final Uri PHARMACY = ProviderContract.PharmacyTable.CONTENT_URI;
    /**
     * The on-call version the server gives for the current week. All four pharmacy-related entries
     * expect it.
     */
    private static final int ON_CALL_VERSION = TestSupport.onCallVersion();
    /**
     * Entries run in this order, so GetPharmaciesWorker fills the pharmacy rows before the on-call
     * entries mark five of them. Tests pick entries by index (3 is CheckOnCallUpdateWorker, 5 is
     * GetCouponsWorker), so reordering breaks them. gated marks the workers that skip the download
     * when their flag and version already match.
     */
    private static final Download[] DOWNLOADS = {
            new Download(GetTownshipsWorker.class, 4, ProviderContract.TownshipTable.CONTENT_URI, false, 5,
                    pref_key_townships_fetched, pref_key_version_pharmacies, ON_CALL_VERSION, false,
                    download_pharmacies_on_call_success, download_townships_error),
            new Download(GetPharmaciesWorker.class, 1, PHARMACY, false, 10, pref_key_pharmacies_fetched,
                    pref_key_version_pharmacies, ON_CALL_VERSION, false, download_pharmacies_on_call_success, download_pharmacies_error),
            new Download(GetPharmaciesOnCallWorker.class, 5, PHARMACY, true, 5, pref_key_pharmacies_on_call_fetched,
                    pref_key_version_pharmacies, ON_CALL_VERSION, true, download_pharmacies_on_call_success, download_pharmacies_on_call_error),
            new Download(CheckOnCallUpdateWorker.class, 17, PHARMACY, true, 5, pref_key_pharmacies_on_call_fetched,
                    pref_key_version_pharmacies, ON_CALL_VERSION, true, download_pharmacies_on_call_success, download_pharmacies_on_call_error),
            new Download(GetDrugsWorker.class, 2, ProviderContract.DrugTable.CONTENT_URI, false, 8, pref_key_drugs_fetched,
                    pref_key_version_drugs, 2, true, download_drugs_prices_success, download_drugs_prices_error),
            new Download(GetCouponsWorker.class, 3, ProviderContract.CouponTable.CONTENT_URI, false, 4, pref_key_coupons_fetched,
                    pref_key_version_coupons, 1, true, download_pharmacies_on_call_success, download_coupons_error),
    };

    /**
     * The server has to answer before WorkManager is started for the test, so every worker reaches
     * it.
     */
    @Before
    public void setUp() {
        server();
        TestSupport.startWorkManager();
    }

    /**
     * Queries the request by its own id, so only this run's final state is returned, SUCCEEDED or
     * FAILED.
     */
    private static WorkInfo.State run(Class<? extends ListenableWorker> worker) {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        WorkManager.getInstance(context()).enqueue(request);
        return PushMessagesTest.finished(wm -> wm.getWorkInfos(WorkQuery.Builder.fromIds(Arrays.asList(request.getId())).build()));
    }

    /** No flags or versions, an on-call period that is over, the download's rows emptied, no notification. */
    private static void fresh(Download d) {
        // clear() removes every flag and version. The begin and end bounds put the on-call period
        // in the year 2000, so it is over.
        prefs().edit().clear().putString(key(pref_key_begin), "2000-01-03 0:0:0")
                .putString(key(pref_key_end), "2000-01-10 0:0:0").commit();
        // On-call entries share the pharmacy table, so their rows are kept and only their status
        // is reset to 0. Other tables are emptied.
        ContentValues offCall = new ContentValues();
        offCall.put("status", 0);
        if (d.onCall) context().getContentResolver().update(d.table, offCall, null, null);
        else context().getContentResolver().delete(d.table, null, null);
        // Any notification found later comes from this worker's run.
        notifications().cancelAll();
    }

    private static int rows(Download d) {
        // For on-call entries, only the rows with status 1 count. With 10 pharmacies and 5 on
        // call, the result is 5.
        try (Cursor c = context().getContentResolver().query(d.table, null,
                d.onCall ? "status = ?" : null, d.onCall ? new String[]{"1"} : null, null)) {
            return c.getCount();
        }
    }

    private static NotificationManager notifications() {
        return context().getSystemService(NotificationManager.class);
    }

    /** The notification is no longer "downloading": dismissible, and showing {@code text} if given. */
    private static void assertFinished(Download d, Integer text) {
        // Fails the test with an exception if the worker posted no notification under its id.
        Notification n = shadowOf(notifications()).getNotification(d.id);
        String name = d.worker.getSimpleName();
        if (text != null) assertEquals(name, key(text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A notification still marked as ongoing would still be showing "downloading".
        assertEquals(name, 0, n.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void eachDownloadFillsItsTableFlagAndVersionAndFinishesItsNotification() {
        // Each pass starts from fresh(), so an entry's flag and version can only come from its own
        // worker.
        for (Download d : DOWNLOADS) {
            fresh(d);
            String name = d.worker.getSimpleName();
            assertEquals(name, WorkInfo.State.SUCCEEDED, run(d.worker));
            assertEquals(name, d.rows, rows(d));
            assertEquals(name, 1, pref(d.flag));
            assertEquals(name, d.version, pref(d.versionKey));
            assertFinished(d, d.success);
        }
    }

    @Test
    public void aServerErrorLeavesTheFlagAtZeroWithTheErrorNotification() {
        // The names are server endpoints. Every download in the table fails on one of them.
        server().failing.addAll(Arrays.asList("townships", "pharmacies", "gardes", "config2", "drugs", "coupons"));
        try {
            for (Download d : DOWNLOADS) {
                fresh(d);
                // The flag starts at 1, so the assertion below shows that the failed worker reset
                // it to 0 rather than simply never setting it.
                prefs().edit().putInt(key(d.flag), 1).commit();
                assertEquals(d.worker.getSimpleName(), WorkInfo.State.FAILED, run(d.worker));
                assertEquals(d.worker.getSimpleName(), 0, pref(d.flag));
                assertFinished(d, d.error);
            }
        } finally {
            // Emptied even when an assertion fails, so the server answers again afterwards.
            server().failing.clear();
        }
    }

    @Test
    public void sameVersionAlreadyFetchedDownloadsNothing() {
        // Fills the pharmacy rows that the on-call entries would otherwise have no rows to update.
        run(GetPharmaciesWorker.class);
        for (Download d : DOWNLOADS) {
            if (!d.gated) continue;
            fresh(d);
            // The on-call flag is set as well, because the coupons worker also redownloads when
            // that flag is 0, as the next test shows.
            prefs().edit().putInt(key(d.flag), 1).putInt(key(d.versionKey), d.version)
                    .putInt(key(pref_key_pharmacies_on_call_fetched), 1).commit();
            // Success with 0 matching rows means nothing was downloaded. The notification text is
            // left unchecked because there was no download to report on.
            assertEquals(d.worker.getSimpleName(), WorkInfo.State.SUCCEEDED, run(d.worker));
            assertEquals(d.worker.getSimpleName(), 0, rows(d));
            assertFinished(d, null);
        }
    }

    @Test
    public void couponsWhosePharmaciesStepFailedAreNotSkippedAtTheSameVersion() {
        // Index 5 is the coupons entry, so its table is emptied.
        fresh(DOWNLOADS[5]);
        server().failing.add("pharmacies");
        try {
            assertEquals(WorkInfo.State.FAILED, run(GetCouponsWorker.class));
        } finally {
            server().failing.clear();
        }
        // The coupons step wrote its flag before the pharmacies step failed. The on-call flag at 0
        // records that the run is incomplete.
        assertEquals(1, pref(pref_key_coupons_fetched));
        assertEquals(0, pref(pref_key_pharmacies_on_call_fetched));

        // Even at the same coupons version, the 0 on-call flag makes this run fetch the pharmacies
        // again, giving all 10 rows.
        assertEquals(WorkInfo.State.SUCCEEDED, run(GetCouponsWorker.class));
        assertEquals(10, TestSupport.count(PHARMACY));
        assertEquals(1, pref(pref_key_pharmacies_on_call_fetched));
    }

    @Test
    public void checkOnCallUpdateDownloadsOnlyOnceThePeriodHasEnded() throws IOException {
        // A period from 2000 to 2999 is still running, so the worker has nothing to check yet.
        prefs().edit().putString(key(pref_key_begin), "2000-01-01 0:0:0")
                .putString(key(pref_key_end), "2999-01-01 0:0:0").commit();

        // A running period yields success with no download: no version is stored and notification
        // 17 is never posted.
        assertEquals(WorkInfo.State.SUCCEEDED, run(CheckOnCallUpdateWorker.class));
        assertEquals(0, pref(pref_key_version_pharmacies));
        assertNull(shadowOf(notifications()).getNotification(17));

        // The period 2000-01-03 to 01-10, fully downloaded with the version the server answered then.
        run(GetPharmaciesWorker.class);
        // Index 3 is CheckOnCallUpdateWorker. fresh() puts the period back in January 2000, which
        // is over.
        Download d = DOWNLOADS[3];
        fresh(d);
        // The stored version is the one for the 2000-01-03 week, older than the current
        // ON_CALL_VERSION, so the worker downloads.
        prefs().edit().putInt(key(d.flag), 1)
                .putInt(key(d.versionKey), PharmacyServer.onCallVersion(LocalDate.of(2000, 1, 3))).commit();
        assertEquals(WorkInfo.State.SUCCEEDED, run(d.worker));
        assertEquals(d.rows, rows(d));
        assertEquals(1, pref(d.flag));
        assertEquals(ON_CALL_VERSION, pref(d.versionKey));
        // The new begin is the Monday of the current week, or today if today is a Monday, written
        // with two-digit zero times.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertEquals(monday + " 00:00:00", prefs().getString(key(pref_key_begin), ""));
        assertFinished(d, d.success);
    }

    @Test
    public void deviceAndSubscriptionWorkersSendTheTokenTheServiceStored() {
        // A token of 163 characters is delivered to the messaging service as a NEW_TOKEN intent.
        // startCommand stores it for the workers to send.
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t".repeat(163));
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        prefs().edit().putString(key(pref_key_email), "b10.worker@example.ci").commit();
        // The server knows this address as paid until 2099-12-31, and the email preference tells
        // the subscription worker which account to ask about.
        server().markPaid("b10.worker@example.ci", "2099-12-31 0:0:0");

        // The device is registered first and the subscription is checked after. The expiration
        // date is then stored exactly as the server sent it.
        assertEquals(WorkInfo.State.SUCCEEDED, run(AddDeviceWorker.class));
        assertEquals(WorkInfo.State.SUCCEEDED, run(CheckUserSubscriptionWorker.class));
        assertTrue(prefs().getBoolean(key(pref_key_subscribed), false));
        assertEquals("2099-12-31 0:0:0", prefs().getString(key(pref_key_expiration_date), ""));
    }
}

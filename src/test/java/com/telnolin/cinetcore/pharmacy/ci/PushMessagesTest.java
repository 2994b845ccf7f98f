/*
 * Feeds Firebase data messages to MyFirebaseMessagingService as a MESSAGING_EVENT intent whose
 * extras are the message's key and value pairs. It then waits on WorkManager's unique work to see
 * which workers the message queued and how they ended. Each test first gets the test server, marks
 * the network as validated so CONNECTED-constrained work may run, and starts WorkManager. The
 * content provider tables and shared preferences then show what the workers wrote. finished is
 * package-private and shared, and its null answer is how a test proves that a message queued
 * nothing.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.context;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.count;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.pref;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.prefs;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.telnolin.cinetcore.pharmacy.ci.R.string.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.function.Function;

/** Job 14: data messages delivered to MyFirebaseMessagingService as Firebase delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Before
    public void setUp() {
        // Gets the test server before any work is queued; the returned object is not needed here.
        TestSupport.server();
        online();
        TestSupport.startWorkManager();
    }

    /** The active network is validated, which WorkManager's CONNECTED constraint asks for. */
    private static void online() {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // newInstance gives an empty capability set. INTERNET and VALIDATED are added and bound to
        // the current active network, so the connectivity check sees a validated connection.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Turns a string resource id into its text, which is the key name used in shared preferences.
     */
    static String key(int id) {
        return context().getString(id);
    }

    private static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Extras are read as alternating key and value: push("download", "townships") puts the
        // single extra download=townships. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // create and then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and
        // start id 1, driving the service as the platform would deliver the intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** The unique work's state once finished (null when none was queued). */
    static WorkInfo.State finished(String worker) {
        // Unique work names carry the package name and an underscore as prefix, so GetDrugsWorker
        // is looked up as com.telnolin.cinetcore.pharmacy.ci_GetDrugsWorker.
        return finished(wm -> wm.getWorkInfosForUniqueWork("com.telnolin.cinetcore.pharmacy.ci_" + worker));
    }

    static WorkInfo.State finished(Function<WorkManager, ListenableFuture<List<WorkInfo>>> query) {
        // A one-element array lets the lambda passed to waitFor hand back the last state it read.
        WorkInfo.State[] state = new WorkInfo.State[1];
        waitFor(() -> {
            List<WorkInfo> infos;
            try {
                // get() blocks on the future. Its checked exceptions are wrapped so they can be
                // thrown from inside the lambda.
                infos = query.apply(WorkManager.getInstance(context())).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Only the first WorkInfo of the query is looked at, and an empty list counts as no
            // work queued.
            state[0] = infos.isEmpty() ? null : infos.get(0).getState();
            // Polling stops once nothing was queued or the work reached SUCCEEDED, FAILED or
            // CANCELLED, so a null answer comes back on the first poll.
            return state[0] == null || state[0].isFinished();
        });
        return state[0];
    }

    @Test
    public void downloadTownshipsRunsTheTownshipsWorker() {
        push("download", "townships");

        // A single townships message runs the townships worker and, as the counts show, also fills
        // the 10 pharmacies and marks the on-call list fetched.
        assertEquals(WorkInfo.State.SUCCEEDED, finished("GetTownshipsWorker"));
        assertEquals(5, count(ProviderContract.TownshipTable.CONTENT_URI));
        assertEquals(1, pref(pref_key_townships_fetched));
        assertEquals(10, count(ProviderContract.PharmacyTable.CONTENT_URI));
        assertEquals(1, pref(pref_key_pharmacies_on_call_fetched));
    }

    @Test
    public void pharmacyRecordsCreateUpdateAndDeleteTheRow() {
        push("type", "create", "data", "{\"IDPHARMACIE\":\"7\",\"IDLOCALISATION\":\"1\",\"NOM_PHARMACIE\":\"Pharmacie Avant\","
                + "\"LIBELLE_COMMUNE\":\"Cocody\",\"LIBELLE_VILLE\":\"Abidjan\",\"ADRESSE\":\"Rue 12\"}");
        // A township id given as null leaves the township as it was.
        push("type", "update", "data", "{\"IDPHARMACIE\":\"7\",\"IDLOCALISATION\":null,\"NOM_PHARMACIE\":\"Pharmacie Apr\u00e8s\",\"LATITUDE\":\"5.3\",\"LONGITUDE\":\"x\"}");

        // Row 7 keeps the address from the create and takes the name from the update. With
        // LONGITUDE given as x, lat is expected to read 0 even though LATITUDE was 5.3.
        try (Cursor c = context().getContentResolver().query(ProviderContract.PharmacyTable.CONTENT_URI,
                null, "id = ?", new String[]{"7"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Pharmacie Apr\u00e8s", c.getString(c.getColumnIndex("name")));
            assertEquals("Rue 12", c.getString(c.getColumnIndex("address")));
            assertEquals(0, c.getDouble(c.getColumnIndex("lat")), 0);
        }
        push("type", "delete", "data", "{\"IDPHARMACIE\":\"7\"}");
        // Deleting id 7 leaves the table empty, which also shows that no other row was created
        // along the way.
        assertEquals(0, count(ProviderContract.PharmacyTable.CONTENT_URI));
    }

    @Test
    public void subscribedYesStoresTheSubscriptionFetchesDrugsAndCouponsAndNotifies() {
        // The expiration date is expected to be stored exactly as sent, single-digit time fields
        // included.
        push("subscribed", "yes", "expiration_date", "2099-01-01 0:0:0");

        assertTrue(prefs().getBoolean(key(pref_key_subscribed), false));
        assertEquals("2099-01-01 0:0:0", prefs().getString(key(pref_key_expiration_date), ""));
        // The notification is fetched by its id and must have been posted on the update_content
        // channel.
        Notification n = shadowOf(context().getSystemService(NotificationManager.class)).getNotification(444);
        assertEquals("update_content", n.getChannelId());
        assertEquals(WorkInfo.State.SUCCEEDED, finished("GetDrugsWorker"));
        assertEquals(WorkInfo.State.SUCCEEDED, finished("GetCouponsWorker"));
        assertEquals(1, pref(pref_key_drugs_fetched));
        assertEquals(1, pref(pref_key_coupons_fetched));
    }

    @Test
    public void downloadMessagesAreGatedByVersionAndSubscription() {
        // Stored version 3 with the on-call list already fetched, and no subscription yet, sets
        // the first push up to be refused.
        prefs().edit().putInt(key(pref_key_version_pharmacies), 3)
                .putInt(key(pref_key_pharmacies_on_call_fetched), 1).commit();

        // The version equals the stored 3, so the on-call worker is not queued, and without a
        // subscription the drugs worker is not queued either.
        push("download", "oncall,drugs,coupons", "version", "3");
        assertNull(finished("GetPharmaciesOnCallWork"));
        assertNull(finished("GetDrugsWorker"));

        prefs().edit().putBoolean(key(pref_key_subscribed), true).commit();
        // After subscribing, version 4 is above the stored 3, so all three workers are queued.
        // assertNotNull only checks that each was queued, not that it succeeded.
        push("download", "oncall,drugs,coupons", "version", "4");
        assertNotNull(finished("GetPharmaciesOnCallWork"));
        assertNotNull(finished("GetDrugsWorker"));
        assertNotNull(finished("GetCouponsWorker"));
    }
}

/*
 * Starts MainActivity through Robolectric, against the test server and a started WorkManager. It
 * checks what the home screen shows and enqueues for a new user and for a stored subscriber, where
 * its grid tiles and drawer items lead, and how a picked account is saved. Subscriber state goes
 * straight into shared preferences before the activity is built, because the activity reads it
 * during setup. Helpers idle the main looper before looking up dialog fragments, because fragments
 * the activity shows are only committed once queued main-thread work runs.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.context;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.prefs;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Job 3: the home screen, as the splash screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        // The home screen enqueues unique work while it is created, so WorkManager must be running
        // first; queued() reads that queue back.
        TestSupport.startWorkManager();
        // A user who let the app know their location (else onResume asks for it first).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Preference keys are string resources, so each key is resolved through the app context
     * instead of being written out.
     */
    private static String key(int id) {
        return context().getString(id);
    }

    private static MainActivity start(Intent intent) {
        // setup() drives the activity through create, start, resume and its first layout, so
        // whatever onResume starts, such as the account picker, has already happened when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(new Intent(context(), MainActivity.class));
    }

    private static void idle() {
        // Runs everything posted to the main looper, including pending fragment transactions and
        // click callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void inCi() {
        // Sets the SIM country to ci. Tests call this partway through to move the same activity
        // from the non-CI branch to the CI branch.
        shadowOf(context().getSystemService(TelephonyManager.class)).setSimCountryIso("ci");
    }

    /** A subscriber (stored as SubscriptionCallback stores it) whose e-mail is known, with these flags. */
    private static void subscriber(int fetched) {
        // commit() writes synchronously, so the activity built next sees these values. The same
        // fetched value goes to the drugs and coupons flags: with 1 their tiles open screens, and
        // with 0 they open update dialogs.
        prefs().edit().putString(key(R.string.pref_key_email), "abonne@mail.example")
                .putBoolean(key(R.string.pref_key_subscribed), true)
                .putString(key(R.string.pref_key_expiration_date), "2099-12-31 23:59:0")
                .putInt(key(R.string.pref_key_drugs_fetched), fetched)
                .putInt(key(R.string.pref_key_coupons_fetched), fetched).commit();
    }

    private static boolean queued(String worker) throws Exception {
        // Unique work is named after the package, an underscore and the worker. get() blocks on
        // the future, and an empty list means the work was never enqueued.
        return !WorkManager.getInstance(context())
                .getWorkInfosForUniqueWork("com.telnolin.cinetcore.pharmacy.ci_" + worker).get().isEmpty();
    }

    private static DialogFragment dialog(MainActivity activity, String tag) {
        // Idling first lets a dialog shown by the previous tap or selection be committed; without
        // it findFragmentByTag would still return null.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Picks this drawer item; returns the screen it started, if any. */
    private static Intent select(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the listener directly instead of opening the drawer, so no drawer animation has to
        // run.
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees
        // only what its own item started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the tile at this position of the grid, as MenuAdapter binds it. */
    private static void tap(MainActivity activity, int position) {
        RecyclerView grid = activity.menuRecyclerView;
        // A fresh holder of view type 0 is created and bound to the position, so the click runs
        // whatever listener the adapter attached for that tile without depending on the grid's
        // laid-out children.
        RecyclerView.ViewHolder tile = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(tile, position);
        tile.itemView.performClick();
    }

    @Test
    public void firstHomeShowsDrawerCarouselAndTilesAndQueuesTheWork() throws Exception {
        MainActivity activity = start();

        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView state = nav.getHeaderView(0).findViewById(R.id.nav_header_textView);
        assertEquals("Vous n'êtes pas encore abonné", state.getText().toString());
        assertFalse(nav.getMenu().findItem(R.id.nav_subscribe).isVisible());

        // Two pictures; the arrows wrap around.
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        // From item 0, left wraps to the last page, 1, and right then wraps back to 0.
        activity.arrowLeft.performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.arrowRight.performClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        // Six tiles, matching the six positions the tile tests tap.
        assertEquals(6, activity.menuRecyclerView.getAdapter().getItemCount());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("update_content"));
        assertNotNull(notifications.getNotificationChannel("update_app"));

        // On a first start these four are enqueued and the pharmacies worker is not; the next
        // test, with townships already fetched, sees the reverse.
        for (String worker : new String[]{"CheckOnCallUpdateWorker", "GetTownshipsWorker", "AddDeviceWorker", "CheckUserSubscription"}) {
            assertTrue(worker, queued(worker));
        }
        assertFalse(queued("GetPharmaciesWorker"));

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token is saved asynchronously, so the test polls the preference until it holds the
        // token the messaging library hands out.
        waitFor(() -> token.equals(prefs().getString(key(R.string.pref_key_fcm_token), "")));

        // No e-mail yet: the account picker asks for one.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // The picker's pending request is what the last test answers with receiveResult.
        assertEquals(101, picker.requestCode);
    }

    @Test
    public void laterHomeShowsSubscriberHeaderAndUpdateDialogAndQueuesPharmacies() throws Exception {
        subscriber(1);
        prefs().edit().putInt(key(R.string.pref_key_townships_fetched), 1).commit();
        // The update_app extra set to yes is what makes the home screen show the update dialog on
        // start.
        MainActivity activity = start(new Intent(context(), MainActivity.class).putExtra("update_app", "yes"));

        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView email = nav.getHeaderView(0).findViewById(R.id.nav_header_body1);
        TextView state = nav.getHeaderView(0).findViewById(R.id.nav_header_textView);
        assertEquals("abonne@mail.example", email.getText().toString());
        // Only the year is pinned, so the test does not depend on how the expiry date is formatted
        // around it.
        assertTrue(state.getText().toString().matches("Votre abonnement expire le .*2099.*"));
        assertTrue(queued("GetPharmaciesWorker"));
        assertFalse(queued("GetTownshipsWorker"));

        // The update dialog's download opens the store page.
        AlertDialog dialog = (AlertDialog) dialog(activity, "UpdateAppDialogFragment").getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's activity start be recorded before it is read.
        idle();
        assertEquals("market://details?id=com.telnolin.cinetcore.pharmacy.ci",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void tilesOpenTheirScreensForASubscriberWithData() {
        subscriber(1);
        // This pattern has no zero padding on the time, the same shape as the stored expiry
        // strings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        long day = 24 * 3600 * 1000L;
        // The on-call period runs from a day before now to a day after, so it covers now. With the
        // on-call data marked as fetched, the on-call tile opens its screen instead of an update
        // dialog.
        prefs().edit().putString(key(R.string.pref_key_period), "Cette semaine")
                .putInt(key(R.string.pref_key_pharmacies_on_call_fetched), 1)
                .putString(key(R.string.pref_key_begin), format.format(new Date(System.currentTimeMillis() - day)))
                .putString(key(R.string.pref_key_end), format.format(new Date(System.currentTimeMillis() + day))).commit();
        // The CI country is set before the start, so every tile, including the ones gated on it,
        // opens its screen.
        inCi();
        MainActivity activity = start();

        // On call (the screen's default item), nearby, drugs, coupons, news, donations.
        int[] menus = {0, R.id.nav_near, R.id.nav_drug, R.id.nav_coupon, R.id.nav_infos, R.id.nav_donation};
        for (int i = 0; i < menus.length; i++) {
            tap(activity, i);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(BaseDrawerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(menus[i], next.getIntExtra("menu", 0));
        }
    }

    @Test
    public void tilesShowUpdateOrPaymentDialogOrRefuseOtherwise() {
        // Subscribed but with nothing fetched: tiles 0, 2 and 3 open their update dialogs, and
        // tile 5 is refused with the not-authorised toast.
        subscriber(0);
        MainActivity activity = start();
        String refusal = activity.getString(R.string.not_authorized_feature);

        tap(activity, 0);
        assertNotNull(dialog(activity, "UpdateOnCallFragment"));
        tap(activity, 2);
        assertNotNull(dialog(activity, "UpdateDrugsFragment"));
        tap(activity, 3);
        assertNotNull(dialog(activity, "UpdateCouponsFragment"));
        tap(activity, 5);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());

        // Not subscribed: refused outside CI, the payment dialog in CI.
        prefs().edit().putBoolean(key(R.string.pref_key_subscribed), false).commit();
        // The toast's text is not pinned here, only that tile 1 shows exactly one more toast while
        // outside CI.
        int toasts = ShadowToast.shownToastCount();
        tap(activity, 1);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        inCi();
        tap(activity, 1);
        assertNotNull(dialog(activity, "PaymentMethodDialogFragment"));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndDialogs() {
        subscriber(1);
        MainActivity activity = start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_search, R.id.nav_synchronize, R.id.nav_subscribe, R.id.nav_share, R.id.nav_note,
                R.id.nav_contact, R.id.nav_privacy_policy};
        // Both the drawer's size and its order are pinned, so adding or moving an item breaks this
        // test on purpose.
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) assertEquals(items[i], menu.getItem(i).getItemId());

        assertEquals(R.id.nav_search, select(activity, R.id.nav_search).getIntExtra("menu", 0));
        assertEquals(Intent.ACTION_CHOOSER, select(activity, R.id.nav_share).getAction());
        assertEquals("market", select(activity, R.id.nav_note).getData().getScheme());
        assertEquals(PrivacyPolicyActivity.class.getName(), select(activity, R.id.nav_privacy_policy).getComponent().getClassName());
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Registers an activity for a mailto SENDTO intent, so resolving the contact item's mail
        // intent finds a handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        assertEquals("mailto", select(activity, R.id.nav_contact).getData().getScheme());
        select(activity, R.id.nav_synchronize);
        assertNotNull(dialog(activity, "UpdateAllFragment"));
        // Subscribe is refused outside CI; after inCi the same item shows the payment dialog.
        select(activity, R.id.nav_subscribe);
        assertEquals(activity.getString(R.string.not_authorized_feature), ShadowToast.getTextOfLatestToast());
        inCi();
        select(activity, R.id.nav_subscribe);
        assertNotNull(dialog(activity, "PaymentMethodDialogFragment"));
    }

    @Test
    public void pickedAccountIsStoredAndItsSubscriptionFetched() {
        String email = "paye@mail.example";
        // The server is told this e-mail has paid until that expiry, so the subscription check
        // that follows the pick answers subscribed.
        TestSupport.server().markPaid(email, "2099-06-30 12:0:0");
        MainActivity activity = start();

        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        // Answers the picker's own intent with RESULT_OK and the account name, as if the user had
        // chosen that account.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);

        assertEquals(email, prefs().getString(key(R.string.pref_key_email), ""));
        // The subscription check runs asynchronously. The expiry is then stored exactly as the
        // server sent it, and a reload dialog follows.
        waitFor(() -> prefs().getBoolean(key(R.string.pref_key_subscribed), false));
        assertEquals("2099-06-30 12:0:0", prefs().getString(key(R.string.pref_key_expiration_date), ""));
        waitFor(() -> dialog(activity, "ReloadAppDialogFragment") != null);
    }
}

/*
 * Walks the on-call flow from townships with a pharmacy on call, to a township's pharmacies, to
 * one pharmacy's details and back, using the data the splash's first start downloads from the test
 * server. The static helpers are package-private so other tests can reuse them; they poll because
 * lists fill asynchronously. Preferences edited after firstStart stand for a user with a recent
 * location and a subscription, or for stale on-call data that makes the screen download again
 * first.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.prefs;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.pharmacy.PharmaciesUpdateFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4 and 5: the on-call screen BaseDrawerActivity opens without extras, and a pharmacy's details. */
@RunWith(RobolectricTestRunner.class)
public class OnCallPharmaciesTest {

    /** The first start's downloads, run through the app (townships, pharmacies, on-call list). */
    static void firstStart() {
        TestSupport.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waiting for the splash's next start marks the end of its downloads, so later lists start
        // out filled.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    static ListView list(Activity activity, int id, int rows) {
        waitFor(() -> {
            // The view is looked up again on each poll, because a fragment replacement can swap
            // the list out; the one returned is looked up again after the wait.
            ListView list = activity.findViewById(id);
            return list != null && list.getCount() == rows;
        });
        return activity.findViewById(id);
    }

    static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with no convert view builds a fresh row for each position, so every row's
            // text can be read, even rows that are not on screen.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static void click(ListView list, int position) {
        // Passing the adapter's own id gives item listeners the same id a real tap would.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Townships on call → Yopougon's two pharmacies → details of the second. */
    private static BaseDrawerActivity openDetails() {
        firstStart();
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        ListView townships = list(activity, R.id.townships, 4);
        // The four townships come in alphabetical order.
        assertEquals(Arrays.asList("Cocody", "Marcory", "Treichville", "Yopougon"), texts(townships, R.id.township));
        ((EditText) activity.findViewById(R.id.inputSearch)).setText("yop");
        click(list(activity, R.id.townships, 1), 0);
        ListView pharmacies = list(activity, R.id.pharmacies, 2);
        assertEquals("Yopougon", activity.getTitle().toString());
        assertEquals(Arrays.asList("Pharmacie Siporex", "Pharmacie de Niangon"), texts(pharmacies, R.id.pharmacy));
        // Position 1 is Niangon, the second pharmacy in the order just asserted.
        click(pharmacies, 1);
        waitFor(() -> activity.findViewById(R.id.details_pharmacy_name) != null
                && text(activity, R.id.details_pharmacy_name).equals("Pharmacie de Niangon"));
        return activity;
    }

    @Test
    public void onCallTownshipsLeadToTheirPharmaciesThenDetailsAndBack() {
        BaseDrawerActivity activity = openDetails();

        assertEquals("Niangon Nord, terminus 27", text(activity, R.id.details_pharmacy_address));
        assertEquals("23 46 67 89 - 05 01 23 45", text(activity, R.id.details_pharmacy_tel));
        // A non-subscriber is offered the subscription.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.details_pharmacy_subscribe_layout).getVisibility());
        activity.findViewById(R.id.details_pharmacy_subscribe).performClick();
        // The subscribe button opens its form as a tagged dialog fragment.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FormDialogFragment") != null);

        // Back returns to the township's list the details were opened from.
        activity.onBackPressed();
        // The same two pharmacies come back in the same order, with the title restored.
        assertEquals(Arrays.asList("Pharmacie Siporex", "Pharmacie de Niangon"),
                texts(list(activity, R.id.pharmacies, 2), R.id.pharmacy));
        assertEquals("Yopougon", activity.getTitle().toString());
    }

    @Test
    public void phoneTapSplitsTheNumbersAndDialsTheChosenOne() throws Exception {
        BaseDrawerActivity activity = openDetails();
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName dialer = new ComponentName("test.dialer", "test.dialer.Dialer");
        // Registers a dialer for DIAL with the default category and tel scheme, so the dial intent
        // resolves to an activity.
        packageManager.addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        packageManager.addIntentFilterForActivity(dialer, filter);

        activity.findViewById(R.id.details_pharmacy_tel).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PhoneDialogFragment") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PhoneDialogFragment")).getDialog();
        ListView numbers = dialog.getListView();
        // The stored number pair is split at the dash and its spaces removed, giving one entry per
        // number.
        assertEquals(Arrays.asList("23466789", "05012345"),
                Arrays.asList(numbers.getAdapter().getItem(0), numbers.getAdapter().getItem(1)));
        click(numbers, 1);

        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05012345", dial.getDataString());
    }

    @Test
    public void recentLocationSortsNearestFirstAndSubscriberDetailsShowDistanceMarkerAndCoupons() {
        firstStart();
        Context context = TestSupport.context();
        // A location stamped now counts as recent, and the expiry lies far in the future, so this
        // user is a subscriber with a known position.
        prefs().edit().putString(context.getString(R.string.pref_key_lat), "5.33")
                .putString(context.getString(R.string.pref_key_lng), "-4.1")
                .putLong(context.getString(R.string.pref_key_last_location_date), System.currentTimeMillis())
                .putBoolean(context.getString(R.string.pref_key_subscribed), true)
                .putString(context.getString(R.string.pref_key_expiration_date), "2099-01-01 0:0:0").commit();
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        // Position 3 is Yopougon in the alphabetical township list.
        click(list(activity, R.id.townships, 4), 3);

        ListView pharmacies = list(activity, R.id.pharmacies, 2);
        // Sorting nearest first reverses the order the list has without a location.
        assertEquals(Arrays.asList("Pharmacie de Niangon", "Pharmacie Siporex"), texts(pharmacies, R.id.pharmacy));
        assertEquals(Arrays.asList("A 1.1 km", "A 2.8 km"), texts(pharmacies, R.id.distance));
        click(pharmacies, 0);
        waitFor(() -> activity.findViewById(R.id.details_pharmacy_name) != null
                && text(activity, R.id.details_pharmacy_name).equals("Pharmacie de Niangon"));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().findFragmentById(R.id.details_pharmacy_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);

        assertEquals("Pharmacie de Niangon", map[0].getMarkers().get(0).getTitle());
        assertEquals("A 1.1 km", text(activity, R.id.details_pharmacy_distance));
        assertEquals("ASCOMA", text(activity, R.id.details_pharmacy_coupons));
        // A subscriber is not offered the subscription, so its layout is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.details_pharmacy_subscribe_layout).getVisibility());
    }

    @Test
    public void staleOnCallDataOpensTheUpdateDialogThenTheTownships() {
        firstStart();
        Context context = TestSupport.context();
        // An on-call period long past, with the fetched flag and version at 0, makes the on-call
        // screen download before it shows anything.
        prefs().edit().putString(context.getString(R.string.pref_key_begin), "2020-01-06 00:00:00")
                .putString(context.getString(R.string.pref_key_end), "2020-01-13 00:00:00")
                .putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 0)
                .putInt(context.getString(R.string.pref_key_version_pharmacies), 0).commit();

        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        PharmaciesUpdateFragment update = (PharmaciesUpdateFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("UpdateOnCallFragment");
        // While the update dialog is up, the townships list has not been created.
        assertNull(activity.findViewById(R.id.townships));
        waitFor(() -> update.successText.getVisibility() == View.VISIBLE);
        assertEquals(1, TestSupport.pref(R.string.pref_key_pharmacies_on_call_fetched));
        // After the download, the flag is 1 and the stored version equals the server's.
        assertEquals(TestSupport.onCallVersion(), TestSupport.pref(R.string.pref_key_version_pharmacies));

        // Once the download is done, the townships open.
        update.dismiss();
        // Selecting the on-call item again, now that the data is fresh, shows the townships.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_oncall, 0);
        list(activity, R.id.townships, 4);
    }
}

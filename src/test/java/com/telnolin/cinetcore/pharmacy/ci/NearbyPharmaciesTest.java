/*
 * Exercises the nearby map, the map on a pharmacy's details and the home screen's location saving
 * by feeding fixes into Robolectric's shadow LocationManager. setUp runs SplashActivity once, so
 * the provider holds the server's pharmacies and on-call list before each test. Tests then open
 * BaseDrawerActivity with a menu extra and read the GoogleMap's markers, whose tags carry pharmacy
 * ids. Permission denial, the rationale and disabled location are driven through the requests the
 * shadow activity records, and the main looper is idled after each step so posted work and
 * snackbars appear.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.context;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.prefs;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.pharmacy.AroundFragment;
import app.pharmacy.PharmacyDetailsFragment;

/** Job 11 (the nearby map), job 5's map and job 3's location, on fixes fed to LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class NearbyPharmaciesTest {

    @Before
    public void setUp() {
        TestSupport.server();
        // The first start fills the provider: 10 pharmacies around Abidjan and this week's on-call list.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A recorded start from the splash is taken as the sign that the first start's downloads
        // are done; peek leaves the intent in the queue.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    /** A fix from Plateau (5.32, -4.02), as the GPS would hand it to LocationManager. */
    private static void feedPlateauFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(5.32);
        fix.setLongitude(-4.02);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the simulated fix to listeners the app registered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Integer> pharmacyMarkers(GoogleMap map) {
        List<Integer> ids = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Untagged markers are skipped, so the list holds only markers that carry an Integer
            // id.
            if (marker.getTag() != null) ids.add((Integer) marker.getTag());
        }
        return ids;
    }

    /** The last view of that type under root, depth first. */
    private static <T extends View> T last(View root, Class<T> type) {
        // A match at root is kept only until a later match in its subtree or in a later sibling
        // replaces it, so the result is the last match in pre-order, for a snackbar the one added
        // last.
        T found = type.isInstance(root) ? type.cast(root) : null;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T child = last(((ViewGroup) root).getChildAt(i), type);
            if (child != null) found = child;
        }
        return found;
    }

    private static View snackbar(Activity activity) {
        return last(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
    }

    private static String snackbarText(Activity activity) {
        // The snackbar's message view has the material library's id, not an app id.
        return ((TextView) snackbar(activity).findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static Fragment content(BaseDrawerActivity activity) {
        // content_frame holds whichever screen fragment is current, so after a navigation this
        // returns the new screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void mapShowsPharmaciesInsideTheRadiusAndAMarkerOpensItsDetails() {
        TestSupport.subscribe();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class,
                new Intent(context(), BaseDrawerActivity.class).putExtra("menu", R.id.nav_near)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AroundFragment around = (AroundFragment) content(activity);
        // Choosing all pharmacies before the fix arrives means the first search covers every
        // pharmacy, not only those on call.
        around.allRadioButton.performClick();
        feedPlateauFix();

        // Two pharmacies lie within the starting 2000 m circle around the fix.
        waitFor(() -> pharmacyMarkers(around.googleMap).size() == 2);
        assertEquals(2000.0, around.googleMap.getCircles().get(0).getRadius(), 0);
        assertEquals("2 pharmacies à proximité", activity.toolbar.getSubtitle().toString());

        around.distanceButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> pharmacyMarkers(around.googleMap).size() == 5);
        // Still one circle: the old circle is replaced, not added to.
        assertEquals(1, around.googleMap.getCircles().size());
        assertEquals(4000.0, around.googleMap.getCircles().get(0).getRadius(), 0);

        around.onCallRadioButton.performClick();
        waitFor(() -> pharmacyMarkers(around.googleMap).size() == 2);
        // The on-call filter inside 4000 m leaves pharmacies 103 and 105.
        assertTrue(pharmacyMarkers(around.googleMap).containsAll(Arrays.asList(103, 105)));

        around.searchButton.performClick();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        // The search dialog's EditText has no id here, so it is found as the last EditText in the
        // dialog's views.
        last(search.getWindow().getDecorView(), EditText.class).setText("Niangon");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> pharmacyMarkers(around.googleMap).contains(110));
        // The search adds Niangon's pharmacy 110 to the two on-call markers and moves the camera
        // to its longitude.
        assertEquals(3, pharmacyMarkers(around.googleMap).size());
        assertEquals(-4.11, around.googleMap.getCameraPosition().target.longitude, 1e-9);

        Marker paix = null;
        for (Marker marker : around.googleMap.getMarkers()) {
            if (Integer.valueOf(103).equals(marker.getTag())) paix = marker;
        }
        // Clicking pharmacy 103's info window replaces the map with that pharmacy's details.
        around.googleMap.performInfoWindowClick(paix);
        shadowOf(Looper.getMainLooper()).idle();
        PharmacyDetailsFragment details = (PharmacyDetailsFragment) content(activity);
        TextView name = details.getView().findViewById(R.id.details_pharmacy_name);
        waitFor(() -> "Pharmacie de la Paix".equals(name.getText().toString()));
        GoogleMap[] detailsMap = new GoogleMap[1];
        ((SupportMapFragment) details.getChildFragmentManager().findFragmentById(R.id.details_pharmacy_map))
                .getMapAsync(map -> detailsMap[0] = map);
        waitFor(() -> detailsMap[0] != null && detailsMap[0].getMarkers().size() == 1);
        assertEquals("Pharmacie de la Paix", detailsMap[0].getMarkers().get(0).getTitle());
    }

    @Test
    public void homeSavesAFedFixAndTheOnCallListShowsDistancesFromIt() {
        TestSupport.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The fix is fed after the home screen is set up, so its location listener is already
        // registered.
        feedPlateauFix();

        assertEquals("5.32", prefs().getString(context().getString(R.string.pref_key_lat), ""));
        assertEquals("-4.02", prefs().getString(context().getString(R.string.pref_key_lng), ""));
        // The saved date must be within a minute of now, which shows the fix was saved just now.
        assertTrue(System.currentTimeMillis() - prefs().getLong(context().getString(R.string.pref_key_last_location_date), 0) < 60000);

        // Without a menu extra the drawer activity opens on the townships screen.
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        Fragment townships = content(activity);
        ((TextView) townships.getView().findViewById(R.id.inputSearch)).setText("Treich");
        ListView townshipList = townships.getView().findViewById(R.id.townships);
        waitFor(() -> townshipList.getAdapter().getCount() == 1);
        townshipList.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView pharmacies = content(activity).getView().findViewById(R.id.pharmacies);
        waitFor(() -> pharmacies.getAdapter().getCount() == 1);
        View row = pharmacies.getAdapter().getView(0, null, pharmacies);
        assertEquals("Pharmacie de la Paix", ((TextView) row.findViewById(R.id.pharmacy)).getText().toString());
        // The distance is measured from the saved Plateau fix, rounded to whole kilometres.
        assertEquals("A 3 km", ((TextView) row.findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void withoutPermissionTheMapAsksOrExplainsAndADenialLeadsToTheAppSettings() {
        TestSupport.subscribe();
        ActivityController<BaseDrawerActivity> controller = Robolectric.buildActivity(BaseDrawerActivity.class,
                new Intent(context(), BaseDrawerActivity.class).putExtra("menu", R.id.nav_near)).setup();
        BaseDrawerActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The denial is fed straight to the callback with the recorded request code, since nothing
        // shows a real permission prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.permission_denied_explanation), snackbarText(activity));
        snackbar(activity).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The snackbar's action opens this package's app-details settings.
        assertEquals("package:" + context().getPackageName(), settings.getDataString());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With the rationale flag set, pausing and resuming makes the screen check again and
        // explain first.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.permission_rationale), snackbarText(activity));
        snackbar(activity).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The rationale's action issues a new request, so the last recorded request is no longer
        // the first one.
        assertTrue(request != shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void locationOffAsksToTurnItOnAndARefusalStopsAsking() {
        TestSupport.subscribe();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the screen asks through an IntentSender to turn location on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<BaseDrawerActivity> controller = Robolectric.buildActivity(BaseDrawerActivity.class,
                new Intent(context(), BaseDrawerActivity.class).putExtra("menu", R.id.nav_near)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest ask = shadowOf(controller.get()).getLastIntentSenderRequest();

        // Cancelling that ask, then pausing and resuming, must not start a new ask: the last
        // recorded request is the same object.
        shadowOf(controller.get()).callOnActivityResult(ask.requestCode, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ask, shadowOf(controller.get()).getLastIntentSenderRequest());
    }
}

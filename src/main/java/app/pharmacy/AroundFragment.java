package app.pharmacy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.telnolin.cinetcore.pharmacy.ci.R;

import app.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class AroundFragment extends androidx.fragment.app.n implements v4.c_2, v4.a_2.a_3 {

    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting_location_updates";
    private static final String LOCATION_KEY = "location";
    private static final String ON_CALL_KEY = "on_call";
    private static final String SEARCH_QUERY_KEY = "search_query";
    private static final String MY_LOCATION_KEY = "is_first_my_location";
    private static final String SELECTED_DISTANCE_INDEX_KEY = "selected_distance_index";
    private static final String SELECTED_DISTANCE_KEY = "selected_distance";
    private static final String SELECTED_RB_KEY = "selected_radiobutton";
    /**
     * Distance choices are in kilometres: index 0 to 3 maps to 2, 4, SIX_KM and 8.
     */
    private static final int SIX_KM = 6;
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int PHARMACY_LOADER = 0;
    private static final int PHARMACY_SEARCH_LOADER = 1;

    /**
     * distanceIndex and selectedDistance are saved separately and must always describe the same
     * choice: index 2 means 6 km.
     */
    public int distanceIndex;
    public int selectedDistance;
    public String searchQuery;
    /**
     * onCall is 1 when the on-call radio button is checked and 0 otherwise.
     */
    public int onCall;
    public Boolean firstMyLocation;
    public int selectedRadioButtonId;
    public RadioButton onCallRadioButton;
    public RadioButton allRadioButton;
    public RadioGroup radioGroup;

    //  Buttons
    public Button distanceButton;
    public ImageButton searchButton;

    //  Map Variables
    public v4.a_2 googleMap;
    public x4.a_2 currentCircle;
    public x4.c_2 myLocationMarker;
    public SparseArray<x4.c_2> markers;
    public SparseArray<x4.c_2> searchMarkers;
    public SharedPreferences preferences;

    //  Location Services
    public Boolean requestingLocationUpdates;
    public Location lastLocation;
    public u4.a_2 fusedLocationClient;
    public LocationUpdateCallback locationCallback;
    public LocationRequest locationRequest;
    public u4.h_2 settingsClient;
    public u4.d_2 locationSettingsRequest;

    public PharmacyLoaderCallbacks loaderCallbacks;

    /**
     * Column projection for pharmacy rows.
     */
    public static final String[] PHARMACY_COLUMNS = {"_id", "id", "name", "lat", "lng"};

    public AroundListener listener;

    @Override
    public final void H(Bundle savedInstanceState) {
        Y = true;
    }

    @Override
    public final View M(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_around, container, false);

        // Both marker arrays are recreated with each new view, so markers from an earlier view are
        // not tracked.
        markers = new SparseArray<>();
        searchMarkers = new SparseArray<>();

        SupportMapFragment mapFragment = (SupportMapFragment) p()
                .E(R.id.map);
        mapFragment.q0(this);

        // Initialize the UI Components
        distanceButton = rootView.findViewById(R.id.distance);
        // This 2 km label matches the defaults below, distanceIndex 0 and selectedDistance 2;
        // change all three together.
        distanceButton.setText(String.format(E(R.string.distance_value), 2));
        searchButton = rootView.findViewById(R.id.search);
        radioGroup = rootView.findViewById(R.id.radiogroup);
        onCallRadioButton = rootView.findViewById(R.id.oncall_radiobutton);
        allRadioButton = rootView.findViewById(R.id.all_radiobutton);

        distanceIndex = 0;
        selectedDistance = 2;
        requestingLocationUpdates = true;
        searchQuery = "";
        firstMyLocation = true;
        onCall = 0;

        // The default preferences hold the on-call flags read here and the last location written
        // by refreshMap.
        preferences = PreferenceManager.getDefaultSharedPreferences(q());

        // The on-call option is offered only when this flag is exactly 1 and the current time is
        // inside the stored begin/end period. Otherwise the button is disabled and the "uptodate"
        // view is shown.
        int onDutyEnabled = preferences.getInt(
                E(R.string.pref_key_pharmacies_on_call_fetched), 0);
        String startTime = preferences.getString(
                E(R.string.pref_key_begin), "");
        String endTime = preferences.getString(
                E(R.string.pref_key_end), "");
        boolean enableOnCall = DateUtils.isInPeriod(new Date(), startTime, endTime);
        if (onDutyEnabled == 1 && enableOnCall) {
            Date date = new Date();
            // Locale.US keeps the day abbreviation in English, so the "Sat"/"Sun" checks work
            // under any device locale.
            String day = new SimpleDateFormat("E", Locale.US)
                    .format(date);
            // "H" yields hours 0 to 23, so the night window runs from 19:00 through 07:59.
            String hour = new SimpleDateFormat("H")
                    .format(date);
            // Weekends and nights default to the on-call pharmacies
            if (day.equals("Sat") || day.equals("Sun") ||
                    Integer.valueOf(hour) >= 19 ||
                    Integer.valueOf(hour) < 8) {
                onCall = 1;
                // This runs before the checked-change listener is attached below, so it neither
                // clears searchQuery nor restarts the loader.
                onCallRadioButton.setChecked(true);
            }
        } else {
            onCallRadioButton.setEnabled(false);
            rootView.findViewById(R.id.uptodate).setVisibility(View.VISIBLE);
        }

        // Initialize with values from SavedInstanceState
        if (savedInstanceState != null) {
            // Saved values override the defaults above, key by key; a missing key keeps its
            // default.
            Set<String> keysSet = savedInstanceState.keySet();

            //  Updating Values
            if (keysSet.contains(SELECTED_DISTANCE_INDEX_KEY)) {
                distanceIndex = savedInstanceState.getInt(SELECTED_DISTANCE_INDEX_KEY);
                // An index outside 0 to 3 leaves the 2 km label even if selectedDistance differs.
                switch (distanceIndex) {
                    case 0:
                        distanceButton.setText(String.format(
                                E(R.string.distance_value), 2));
                        break;
                    case 1:
                        distanceButton.setText(String.format(
                                E(R.string.distance_value), 4));
                        break;
                    case 2:
                        distanceButton.setText(String.format(
                                E(R.string.distance_value), SIX_KM));
                        break;
                    case 3:
                        distanceButton.setText(String.format(
                                E(R.string.distance_value), 8));
                        break;
                }
            }

            if (keysSet.contains(SELECTED_DISTANCE_KEY)) {
                selectedDistance = savedInstanceState.getInt(SELECTED_DISTANCE_KEY);
            }
            if (keysSet.contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                requestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }
            // lastLocation is saved even when null, so it can come back as null.
            if (keysSet.contains(LOCATION_KEY)) {
                lastLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }
            if (keysSet.contains(SEARCH_QUERY_KEY)) {
                searchQuery = savedInstanceState.getString(SEARCH_QUERY_KEY);
            }
            if (keysSet.contains(MY_LOCATION_KEY)) {
                firstMyLocation = savedInstanceState.getBoolean(MY_LOCATION_KEY);
            }
            if (keysSet.contains(ON_CALL_KEY)) {
                onCall = savedInstanceState.getInt(ON_CALL_KEY);
            }
            if (keysSet.contains(SELECTED_RB_KEY)) {
                selectedRadioButtonId = savedInstanceState.getInt(SELECTED_RB_KEY);
                // As with the default above, the radio button is restored before its listener
                // exists, so a restored search query survives.
                if (selectedRadioButtonId == R.id.oncall_radiobutton) {
                    onCallRadioButton.setChecked(true);
                } else if (selectedRadioButtonId == R.id.all_radiobutton) {
                    allRadioButton.setChecked(true);
                }
            }

            //  Updating the map
            refreshMap();
        }

        // One callbacks object serves both loaders; ids 0 and 1 tell the two apart.
        loaderCallbacks = new PharmacyLoaderCallbacks(AroundFragment.this);
        c1.a_2.b(this).c(PHARMACY_LOADER, loaderCallbacks);
        c1.a_2.b(this).c(PHARMACY_SEARCH_LOADER, loaderCallbacks);

        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                androidx.appcompat.app.b_2.a_2 distanceBuilder;
                String title;

                distanceBuilder = new androidx.appcompat.app.b_2.a_2(q());
                distanceBuilder.d(R.array.distance_values, distanceIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                // Each choice sets selectedDistance and the label together and
                                // reloads the pharmacies. The circle is redrawn only once a
                                // location is known, because drawCircle needs lastLocation.
                                distanceIndex = arg1;
                                switch (arg1) {
                                    case 0:
                                        selectedDistance = 2;
                                        distanceButton.setText(
                                                String.format(E(R.string.distance_value), 2));
                                        c1.a_2.b(AroundFragment.this)
                                                .d(PHARMACY_LOADER, loaderCallbacks);
                                        break;
                                    case 1:
                                        selectedDistance = 4;
                                        distanceButton.setText(
                                                String.format(E(R.string.distance_value), 4));
                                        c1.a_2.b(AroundFragment.this)
                                                .d(PHARMACY_LOADER, loaderCallbacks);
                                        break;
                                    case 2:
                                        selectedDistance = SIX_KM;
                                        distanceButton.setText(String.format(
                                                E(R.string.distance_value), SIX_KM));
                                        c1.a_2.b(AroundFragment.this)
                                                .d(PHARMACY_LOADER, loaderCallbacks);
                                        break;
                                    case 3:
                                        selectedDistance = 8;
                                        distanceButton.setText(
                                                String.format(E(R.string.distance_value), 8));
                                        c1.a_2.b(AroundFragment.this)
                                                .d(PHARMACY_LOADER, loaderCallbacks);
                                        break;
                                }
                                arg0.cancel();
                                if (lastLocation != null) {
                                    drawCircle();
                                }
                            }
                        });
                distanceBuilder.a.k = true;
                title = E(R.string.distance_dialog_title);
                distanceBuilder.a.d = title;
                distanceBuilder.a().show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                androidx.appcompat.app.b_2.a_2 searchBuilder;
                String title;

                searchBuilder = new androidx.appcompat.app.b_2.a_2(q());
                title = E(R.string.search);
                searchBuilder.a.d = title;
                final EditText input = new EditText(q());
                input.setMaxLines(1);
                input.setHint(E(R.string.search_hint));
                searchBuilder.a.p = input;
                searchBuilder.c(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // An empty query leaves the previous results and loader untouched.
                                searchQuery = input.getText().toString();
                                if (!searchQuery.isEmpty()) {
                                    c1.a_2.b(AroundFragment.this)
                                            .d(PHARMACY_SEARCH_LOADER, loaderCallbacks);
                                }
                            }
                        });
                searchBuilder.b(new CancelClickListener());
                searchBuilder.a().show();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any radio change drops the text search, so V does not rerun an old query later.
                selectedRadioButtonId = checkedId;
                searchQuery = "";
                if (checkedId == R.id.oncall_radiobutton) {
                    onCall = 1;
                } else {
                    onCall = 0;
                }
                c1.a_2.b(AroundFragment.this).d(PHARMACY_LOADER, loaderCallbacks);
            }
        });

        // startLocationUpdates uses these clients and requests, so they must exist before it is
        // first called.
        fusedLocationClient = new u4.a_2(n());
        settingsClient = new u4.h_2(n());
        locationCallback = new LocationUpdateCallback(this);
        locationRequest = new LocationRequest();
        locationRequest.t();
        locationRequest.r();
        // High accuracy priority
        locationRequest.v = 100;
        ArrayList<LocationRequest> locationRequestList = new ArrayList<>();
        if (locationRequest != null) {
            locationRequestList.add(locationRequest);
        }
        // The settings check covers exactly this one request.
        locationSettingsRequest = new u4.d_2(locationRequestList, false, false);

        return rootView;
    }

    @Override
    public final void P() {
        Y = true;
        listener = null;
    }

    /**
     * The host must implement AroundListener; otherwise attaching throws a RuntimeException.
     */
    @Override
    public final void K(Context context) {
        super.K(context);
        if (context instanceof AroundListener) {
            listener = (AroundListener) context;
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnAroundFragmentInteractionListener");
        }
    }

    @Override
    public final void V() {
        Y = true;
        Boolean permissionApproved;
        // Updates start only when they are still wanted and fine location is granted. A denial is
        // handled below.
        if (requestingLocationUpdates) {
            if (b0.b_2.a(q(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                permissionApproved = true;
            } else {
                permissionApproved = false;
            }
            if (permissionApproved) {
                startLocationUpdates();
            }
        }
        if (b0.b_2.a(q(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            permissionApproved = true;
        } else {
            permissionApproved = false;
        }
        // Without the permission, the app either explains the need in a snackbar or asks for it
        // directly.
        if (!permissionApproved) {
            if (Build.VERSION.SDK_INT >= 23 && a0.b_2.c_2.c(n(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                showSnackbar(R.string.permission_rationale,
                        android.R.string.ok, new LocationPermissionClickListener(this));
            } else {
                // Request code 34 must match the check in U.
                a0.b_2.d(n(),
                        new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                        34);
            }

        }

        // The map refreshes on every pass, and a non-empty saved query is searched again.
        refreshMap();
        if (!searchQuery.isEmpty()) {
            c1.a_2.b(this).d(PHARMACY_SEARCH_LOADER, loaderCallbacks);
        }
    }

    @Override
    public final void T() {
        Y = true;
        // Updates are removed only while the flag is set, mirroring the start condition in V.
        if (requestingLocationUpdates) {
            fusedLocationClient.e(locationCallback).b(n(),
                    new ResetFlagCallback(this));
        }
    }

    /**
     * Every key read back when the view is created is written here. A new saved field needs both
     * sides.
     */
    @Override
    public final void W(Bundle outState) {
        outState.putInt(SELECTED_DISTANCE_INDEX_KEY, distanceIndex);
        outState.putInt(SELECTED_DISTANCE_KEY, selectedDistance);
        outState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, requestingLocationUpdates);
        outState.putParcelable(LOCATION_KEY, lastLocation);
        outState.putString(SEARCH_QUERY_KEY, searchQuery);
        outState.putBoolean(MY_LOCATION_KEY, firstMyLocation);
        outState.putInt(ON_CALL_KEY, onCall);
        outState.putInt(SELECTED_RB_KEY, selectedRadioButtonId);
    }

    @Override
    public final void U(int requestCode, String[] permissions,
            int[] grantResults) {
        // 34 is the code used when asking for the location permission
        if (requestCode == 34) {
            // An empty result array means the request was interrupted; nothing changes.
            if (grantResults.length <= 0) {
                Log.i("AroundFragment", "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Updates start only if no earlier settings failure turned them off.
                if (requestingLocationUpdates) {
                    startLocationUpdates();
                }
            } else {
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        "com.example.pharmacy", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                p0(intent);
                            }
                        });
            }
        }
    }

    @Override
    public final void I(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // When the settings prompt is cancelled, location updates stop being requested.
                // The map still shows the last known location, if any.
                if (resultCode == Activity.RESULT_CANCELED) {
                    requestingLocationUpdates = false;
                    refreshMap();
                }
                break;
        }
    }

    /**
     * Stores the map for refreshMap and drawCircle; both do nothing with the map while it is null.
     */
    @Override
    public final void e(v4.a_2 googleMap) {
        this.googleMap = googleMap;

        p3.f_2 settings = googleMap.c();
        try {
            ((w4.d_2) settings.w).S3();
        } catch (RemoteException e) {
            throw new x4.f_2(e);
        }

        try {
            this.googleMap.a.k3(new v4.h_2(this));
        } catch (RemoteException e) {
            throw new x4.f_2(e);
        }
    }

    public final void startLocationUpdates() {
        // Updates start only after the location settings check succeeds.
        d5.i_2<u4.e_2> task = settingsClient.e(locationSettingsRequest);
        task.g(AroundFragment.this.n(), new d5.f_2() {
            @Override
            public final void k(Object result) {
                // Callbacks are delivered on the looper of the thread running this listener.
                fusedLocationClient.f(locationRequest, locationCallback, Looper.myLooper());
                refreshMap();
            }
        });
        task.e(AroundFragment.this.n(), new d5.e_2() {
            @Override
            public final void n(Exception e) {
                // Status 6 lets the user resolve the settings. Status 8502 cannot be resolved
                // here, so updates stop being requested. Any other code only refreshes the map.
                int statusCode = ((y3.b_2) e).v.w;
                if (statusCode == 6) {
                    // The settings can be fixed by asking the user
                    try {
                        ((y3.g_2) e).a(AroundFragment.this.n());
                    } catch (IntentSender.SendIntentException sendException) {
                        Log.i("AroundFragment", "PendingIntent unable to execute request.");
                    }
                } else if (statusCode == 8502) {
                    Toast.makeText(AroundFragment.this.q(),
                            "Location settings are inadequate, and cannot be fixed here. Fix in Settings.",
                            Toast.LENGTH_LONG).show();
                    // With the flag false, V and the permission result no longer try to start
                    // updates.
                    requestingLocationUpdates = false;
                }
                refreshMap();
            }
        });
    }

    /**
     * The snackbar is attached to the activity content view, so n() must be non-null when this is
     * called.
     */
    public final void showSnackbar(
            final int mainTextStringId,
            final int actionStringId,
            View.OnClickListener listener) {
        Snackbar snackBar = Snackbar.k(n().findViewById(android.R.id.content),
                E(mainTextStringId));
        snackBar.l(E(actionStringId), listener);
        snackBar.m();
    }

    /**
     * Persists the last location for other screens, then redraws the map. Without a location
     * nothing happens; without a map only the preferences are written.
     */
    public final void refreshMap() {
        if (preferences != null && lastLocation != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(E(R.string.pref_key_lat),
                    String.valueOf(lastLocation.getLatitude()));
            editor.putString(E(R.string.pref_key_lng),
                    String.valueOf(lastLocation.getLongitude()));
            editor.putLong(E(R.string.pref_key_last_location_date),
                    System.currentTimeMillis());
            // commit writes synchronously, so the stored values are in place before this method
            // returns.
            editor.commit();
        }

        LatLng position;
        x4.d_2 marker;
        if (lastLocation != null && googleMap != null) {
            position = new LatLng(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude());
            // Removes the previous own-location marker, so at most one is ever shown.
            if (myLocationMarker != null) {
                myLocationMarker.a();
            }
            marker = new x4.d_2();
            marker.v = position;
            marker.w = E(R.string.my_location);
            myLocationMarker = googleMap.a(marker);
            // The camera moves to zoom 11 only once. The flag is saved, so recreating the view
            // does not pull the camera back after the user has panned.
            if (firstMyLocation) {
                googleMap.b(androidx
                        .activity.j_2.d(position, 11f));
                firstMyLocation = false;
            }
            drawCircle();
            // Pharmacies are reloaded around the new position.
            c1.a_2.b(this).d(PHARMACY_LOADER, loaderCallbacks);
        }
    }

    /**
     * Callers must ensure lastLocation and googleMap are non-null.
     */
    public final void drawCircle() {
        // Removing the old circle first keeps a single circle on the map.
        if (currentCircle != null) {
            try {
                currentCircle.a.j();
            } catch (RemoteException e) {
                throw new x4.f_2(e);
            }
        }

        x4.a_2 circle;
        x4.b_2 circleOptions;
        // The radius is selectedDistance in metres: 8 km gives 8000.
        circleOptions = new x4.b_2();
        circleOptions.z = 0x44008833;
        // Radius in meters
        circleOptions.w = selectedDistance * 1000;
        circleOptions.v = new LatLng(
                lastLocation.getLatitude(),
                lastLocation.getLongitude());
        circleOptions.x = 2f;
        circleOptions.y = 0xCC00CC33;
        try {
            circle = new x4.a_2(googleMap.a.y2(circleOptions));
        } catch (RemoteException e) {
            throw new x4.f_2(e);
        }
        currentCircle = circle;
    }

    /**
     * Null or empty arrays are left as they are. Every value must be an x4.c_2, or the cast fails.
     */
    public static void clearMarkers(AroundFragment fragment, SparseArray sparseArray) {
        if (sparseArray != null) {
            if (sparseArray.size() > 0) {
                for (int i = 0; i < sparseArray.size(); i++) {
                    ((x4.c_2) sparseArray.get(sparseArray.keyAt(i))).a();
                }
                sparseArray.clear();
            }
        }
    }

    /**
     * Must be implemented by the host activity; see K.
     */
    public interface AroundListener {
        void onTitleChanged(String title);
        void onLinkOpened(Uri uri);
    }
}

/*
 * Shows the user's position and nearby pharmacies on a Google map, with a circle for the chosen
 * search radius and controls for distance, on-call filtering and a text search. onCreateView sets
 * defaults, restores saved state, starts two loaders that share one PharmacyLoaderCallbacks, and
 * builds the location request; onMapReady supplies googleMap later. onResume starts location
 * updates or asks for the permission, and onPause stops the updates. Updates first pass a settings
 * check. refreshMap is the shared redraw step: it saves lastLocation to preferences, moves the
 * own-location marker and the circle, and reloads the pharmacy loader, while the distance, filter
 * and search controls restart loaders themselves.
 */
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import utils.DateRangeChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class AroundFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView; each pair must use
     * the same constant.
     */
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting_location_updates";
    private static final String LOCATION_KEY = "location";
    private static final String ON_CALL_KEY = "on_call";
    private static final String SEARCH_QUERY_KEY = "search_query";
    private static final String MY_LOCATION_KEY = "is_first_my_location";
    private static final String SELECTED_DISTANCE_INDEX_KEY = "selected_distance_index";
    private static final String SELECTED_DISTANCE_KEY = "selected_distance";
    private static final String SELECTED_RB_KEY = "selected_radiobutton";
    private static final int SIX_KM = 6;
    /**
     * Request code passed to startIntentSenderForResult in startLocationUpdates and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Loader ids that keep the radius/on-call query and the text search apart while both share
     * loaderCallbacks.
     */
    private static final int PHARMACY_LOADER = 0;
    private static final int PHARMACY_SEARCH_LOADER = 1;

    /**
     * Position in R.array.distance_values, 0 to 3, matching selectedDistance 2, 4, 6 or 8 km; the
     * two are set together in the dialog and saved separately.
     */
    public int distanceIndex;
    public int selectedDistance;
    public String searchQuery;
    /**
     * 1 when only on-call pharmacies are wanted, otherwise 0; set from the clock, the saved state
     * or the radio group.
     */
    public int onCall;
    /**
     * True until the first refreshMap with both a location and a map, which then zooms the camera
     * once; later refreshes leave the camera where the user put it.
     */
    public Boolean firstMyLocation;
    public int selectedRadioButtonId;
    public RadioButton onCallRadioButton;
    public RadioButton allRadioButton;
    public RadioGroup radioGroup;

    //  Buttons
    public Button distanceButton;
    public ImageButton searchButton;

    //  Map Variables
    public GoogleMap googleMap;
    public Circle currentCircle;
    public Marker myLocationMarker;
    /**
     * Created empty for each new view; clearMarkers removes their map markers and empties them.
     */
    public SparseArray<Marker> markers;
    public SparseArray<Marker> searchMarkers;
    public SharedPreferences preferences;

    //  Location Services
    public Boolean requestingLocationUpdates;
    public Location lastLocation;
    public FusedLocationProviderClient fusedLocationClient;
    public LocationUpdateCallback locationCallback;
    public LocationRequest locationRequest;
    public SettingsClient settingsClient;
    public LocationSettingsRequest locationSettingsRequest;

    public PharmacyLoaderCallbacks loaderCallbacks;

    public static final String[] PHARMACY_COLUMNS = {"_id", "id", "name", "lat", "lng"};

    public AroundListener listener;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_around, container, false);

        markers = new SparseArray<>();
        searchMarkers = new SparseArray<>();

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Initialize the UI Components
        distanceButton = rootView.findViewById(R.id.distance);
        // The 2 km label matches the defaults distanceIndex 0 and selectedDistance 2 set below.
        distanceButton.setText(String.format(getString(R.string.distance_value), 2));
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

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // On-call choice is offered only when the preference flag is 1 and now lies inside the
        // saved begin/end range; otherwise the on-call button is disabled and the up-to-date view
        // is shown.
        int onDutyEnabled = preferences.getInt(
                getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        String startTime = preferences.getString(
                getString(R.string.pref_key_begin), "");
        String endTime = preferences.getString(
                getString(R.string.pref_key_end), "");
        boolean enableOnCall = DateRangeChecker.isInRange(new Date(), startTime, endTime);
        if (onDutyEnabled == 1 && enableOnCall) {
            Date date = new Date();
            // Locale.US keeps the day abbreviation in English so the "Sat" and "Sun" checks match
            // on any device language; "H" gives the hour as 0 to 23.
            String day = new SimpleDateFormat("E", Locale.US)
                    .format(date);
            String hour = new SimpleDateFormat("H")
                    .format(date);
            // Weekends and nights default to the on-call pharmacies
            if (day.equals("Sat") || day.equals("Sun") ||
                    Integer.valueOf(hour) >= 19 ||
                    Integer.valueOf(hour) < 8) {
                onCall = 1;
                // Checking buttons here fires nothing, because the radio group listener is
                // registered further down; that keeps the restore from clearing searchQuery.
                onCallRadioButton.setChecked(true);
            }
        } else {
            onCallRadioButton.setEnabled(false);
            rootView.findViewById(R.id.uptodate).setVisibility(View.VISIBLE);
        }

        // Initialize with values from SavedInstanceState
        if (savedInstanceState != null) {
            // Each value is restored only if its key is present; otherwise the defaults set above
            // stay.
            Set<String> keysSet = savedInstanceState.keySet();

            //  Updating Values
            if (keysSet.contains(SELECTED_DISTANCE_INDEX_KEY)) {
                distanceIndex = savedInstanceState.getInt(SELECTED_DISTANCE_INDEX_KEY);
                // Only indexes 0 to 3 change the label; any other value keeps the 2 km text set
                // earlier.
                switch (distanceIndex) {
                    case 0:
                        distanceButton.setText(String.format(
                                getString(R.string.distance_value), 2));
                        break;
                    case 1:
                        distanceButton.setText(String.format(
                                getString(R.string.distance_value), 4));
                        break;
                    case 2:
                        distanceButton.setText(String.format(
                                getString(R.string.distance_value), SIX_KM));
                        break;
                    case 3:
                        distanceButton.setText(String.format(
                                getString(R.string.distance_value), 8));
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
                if (selectedRadioButtonId == R.id.oncall_radiobutton) {
                    onCallRadioButton.setChecked(true);
                } else if (selectedRadioButtonId == R.id.all_radiobutton) {
                    allRadioButton.setChecked(true);
                }
            }

            //  Updating the map
            refreshMap();
        }

        // initLoader reuses an existing loader with the same id rather than starting over, so a
        // recreated view keeps its loaded data.
        loaderCallbacks = new PharmacyLoaderCallbacks(AroundFragment.this);
        LoaderManager.getInstance(this).initLoader(PHARMACY_LOADER, null, loaderCallbacks);
        LoaderManager.getInstance(this).initLoader(PHARMACY_SEARCH_LOADER, null, loaderCallbacks);

        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AlertDialog.Builder distanceBuilder;
                String title;

                distanceBuilder = new AlertDialog.Builder(getContext());
                // Opens with the current distanceIndex checked; one tap applies the choice and
                // closes the dialog.
                distanceBuilder.setSingleChoiceItems(R.array.distance_values, distanceIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Each case sets the radius in km, updates the label and reloads
                                // only the radius query; for example, which 1 gives
                                // selectedDistance 4 and a "4" label.
                                distanceIndex = which;
                                switch (which) {
                                    case 0:
                                        selectedDistance = 2;
                                        distanceButton.setText(
                                                String.format(getString(R.string.distance_value), 2));
                                        LoaderManager.getInstance(AroundFragment.this)
                                                .restartLoader(PHARMACY_LOADER, null, loaderCallbacks);
                                        break;
                                    case 1:
                                        selectedDistance = 4;
                                        distanceButton.setText(
                                                String.format(getString(R.string.distance_value), 4));
                                        LoaderManager.getInstance(AroundFragment.this)
                                                .restartLoader(PHARMACY_LOADER, null, loaderCallbacks);
                                        break;
                                    case 2:
                                        selectedDistance = SIX_KM;
                                        distanceButton.setText(String.format(
                                                getString(R.string.distance_value), SIX_KM));
                                        LoaderManager.getInstance(AroundFragment.this)
                                                .restartLoader(PHARMACY_LOADER, null, loaderCallbacks);
                                        break;
                                    case 3:
                                        selectedDistance = 8;
                                        distanceButton.setText(
                                                String.format(getString(R.string.distance_value), 8));
                                        LoaderManager.getInstance(AroundFragment.this)
                                                .restartLoader(PHARMACY_LOADER, null, loaderCallbacks);
                                        break;
                                }
                                dialog.cancel();
                                // drawCircle reads lastLocation, so the circle is redrawn only
                                // once a position is known.
                                if (lastLocation != null) {
                                    drawCircle();
                                }
                            }
                        });
                distanceBuilder.setCancelable(true);
                title = getString(R.string.distance_dialog_title);
                distanceBuilder.setTitle(title);
                distanceBuilder.create().show();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AlertDialog.Builder searchBuilder;
                String title;

                searchBuilder = new AlertDialog.Builder(getContext());
                title = getString(R.string.search);
                searchBuilder.setTitle(title);
                final EditText input = new EditText(getContext());
                input.setMaxLines(1);
                input.setHint(getString(R.string.search_hint));
                searchBuilder.setView(input);
                searchBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // An empty entry still overwrites searchQuery, which stops
                                // onResume from rerunning an earlier query, but it starts no
                                // search.
                                searchQuery = input.getText().toString();
                                if (!searchQuery.isEmpty()) {
                                    LoaderManager.getInstance(AroundFragment.this)
                                            .restartLoader(PHARMACY_SEARCH_LOADER, null, loaderCallbacks);
                                }
                            }
                        });
                searchBuilder.setNegativeButton(android.R.string.cancel, new CancelClickListener());
                searchBuilder.create().show();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any radio change drops the text search, so onResume does not rerun an old query later.
                selectedRadioButtonId = checkedId;
                searchQuery = "";
                if (checkedId == R.id.oncall_radiobutton) {
                    onCall = 1;
                } else {
                    onCall = 0;
                }
                // Only the radius/on-call loader is reloaded; the search loader keeps its last
                // result until a new query runs.
                LoaderManager.getInstance(AroundFragment.this).restartLoader(PHARMACY_LOADER, null, loaderCallbacks);
            }
        });

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        settingsClient = LocationServices.getSettingsClient(getActivity());
        locationCallback = new LocationUpdateCallback(this);
        // Updates every 10 s, or as often as every 5 s when another client gets fixes sooner.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        // High accuracy priority
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        ArrayList<LocationRequest> locationRequestList = new ArrayList<>();
        if (locationRequest != null) {
            locationRequestList.add(locationRequest);
        }
        // Built once here and reused by every settings check in startLocationUpdates.
        locationSettingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequestList).build();

        return rootView;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so onInfoWindowClick does nothing after the host is gone.
        listener = null;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement AroundListener; any other host fails at attach time.
        if (context instanceof AroundListener) {
            listener = (AroundListener) context;
        } else {
            throw new RuntimeException(
                    context.toString()
                            + " must implement OnAroundFragmentInteractionListener");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Boolean permissionApproved;
        // The first check starts updates when they are wanted and allowed; the second check asks
        // for the permission when it is missing, whatever the flag.
        if (requestingLocationUpdates) {
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                permissionApproved = true;
            } else {
                permissionApproved = false;
            }
            if (permissionApproved) {
                startLocationUpdates();
            }
        }
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            permissionApproved = true;
        } else {
            permissionApproved = false;
        }
        if (!permissionApproved) {
            // Shows the rationale first when the system says it is needed; otherwise it asks
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                showSnackbar(R.string.permission_rationale,
                        android.R.string.ok, new LocationPermissionClickListener(this));
            } else {
                // Request code 34 must match the check in onRequestPermissionsResult. The
                // fragment asks, so the result comes back to it.
                requestPermissions(
                        new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                        34);
            }

        }

        // Redraws from the last known location, then reruns a pending text search, since loaders
        // may have been reset while paused.
        refreshMap();
        if (!searchQuery.isEmpty()) {
            LoaderManager.getInstance(this).restartLoader(PHARMACY_SEARCH_LOADER, null, loaderCallbacks);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Updates are removed only while the flag is set, mirroring the start condition in onResume.
        if (requestingLocationUpdates) {
            fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(getActivity(),
                    new ResetFlagCallback(this));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // lastLocation may be null; it is then stored as null and restored as null.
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
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // 34 is the code used when asking for the location permission
        if (requestCode == 34) {
            // An empty result array means the request was interrupted, so nothing changes.
            if (grantResults.length <= 0) {
                Log.i("AroundFragment", "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant starts updates only if they are still wanted, matching the condition in
                // onResume.
                if (requestingLocationUpdates) {
                    startLocationUpdates();
                }
            } else {
                // On denial, the snackbar action opens this app's system details screen, where the
                // permission can be changed.
                showSnackbar(R.string.permission_denied_explanation,
                        R.string.settings, new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getContext().getPackageName(), null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // A cancelled settings dialog turns location updates off; refreshMap still draws
                // any location already known.
                if (resultCode == Activity.RESULT_CANCELED) {
                    requestingLocationUpdates = false;
                    refreshMap();
                }
                break;
        }
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // Until this runs, refreshMap skips all drawing and drawCircle must not be called.
        this.googleMap = googleMap;

        UiSettings settings = googleMap.getUiSettings();
        // Shows the map's zoom buttons.
        settings.setZoomControlsEnabled(true);

        // Info window taps are sent to onInfoWindowClick.
        this.googleMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Pharmacy markers carry the pharmacy id as tag; the own-location marker has none.
     */
    @Override
    public final void onInfoWindowClick(Marker marker) {
        if (marker.getTag() != null && listener != null) {
            // The tag is cast to Integer and turned into the pharmacy's content Uri for the host.
            listener.onLinkOpened(ProviderContract.PharmacyTable.buildUri((Integer) marker.getTag()));
        }
    }

    public final void startLocationUpdates() {
        // Location settings are checked before any request; both listeners are bound to the
        // activity's lifecycle, so they stop with it.
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
        task.addOnSuccessListener(AroundFragment.this.getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public final void onSuccess(LocationSettingsResponse result) {
                // Fixes are delivered through locationCallback on the looper of the thread running
                // this listener.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                refreshMap();
            }
        });
        task.addOnFailureListener(AroundFragment.this.getActivity(), new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    // The settings can be fixed by asking the user; the fragment starts the
                    // resolution, so its onActivityResult gets the answer.
                    try {
                        startIntentSenderForResult(((ResolvableApiException) e).getResolution().getIntentSender(),
                                REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendException) {
                        Log.i("AroundFragment", "PendingIntent unable to execute request.");
                    }
                } else if (statusCode == 8502) {
                    Toast.makeText(AroundFragment.this.getContext(),
                            "Location settings are inadequate, and cannot be fixed here. Fix in Settings.",
                            Toast.LENGTH_LONG).show();
                    // With the flag false, onResume and the permission result no longer try to start
                    // updates.
                    requestingLocationUpdates = false;
                }
                // Runs after every failure so a location known earlier is still drawn.
                refreshMap();
            }
        });
    }

    /**
     * The snackbar is attached to the activity content view, so getActivity() must be non-null when
     * this is called.
     */
    public final void showSnackbar(
            final int mainTextStringId,
            final int actionStringId,
            View.OnClickListener listener) {
        // Indefinite duration keeps the message until its action is tapped or another snackbar
        // replaces it.
        Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE);
        snackBar.setAction(getString(actionStringId), listener);
        snackBar.show();
    }

    public final void refreshMap() {
        // Saves the latitude and longitude as strings with the current time in milliseconds;
        // commit writes synchronously on this thread.
        if (preferences != null && lastLocation != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.pref_key_lat),
                    String.valueOf(lastLocation.getLatitude()));
            editor.putString(getString(R.string.pref_key_lng),
                    String.valueOf(lastLocation.getLongitude()));
            editor.putLong(getString(R.string.pref_key_last_location_date),
                    System.currentTimeMillis());
            editor.commit();
        }

        LatLng position;
        MarkerOptions markerOptions;
        // Drawing needs both a position and a ready map; without either, only the preference write
        // above happens.
        if (lastLocation != null && googleMap != null) {
            position = new LatLng(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude());
            // The old own-location marker is removed first, so only one remains; it has no tag,
            // which onInfoWindowClick uses to tell it apart.
            if (myLocationMarker != null) {
                myLocationMarker.remove();
            }
            markerOptions = new MarkerOptions();
            markerOptions.position(position);
            markerOptions.title(getString(R.string.my_location));
            myLocationMarker = googleMap.addMarker(markerOptions);
            if (firstMyLocation) {
                // Zoom level 11 is applied only on the first fix, per firstMyLocation.
                googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(position, 11f));
                firstMyLocation = false;
            }
            drawCircle();
            // Each redraw reloads the radius query around the new position.
            LoaderManager.getInstance(this).restartLoader(PHARMACY_LOADER, null, loaderCallbacks);
        }
    }

    /**
     * Needs non-null lastLocation and googleMap; replaces any earlier circle so only one is shown.
     */
    public final void drawCircle() {
        if (currentCircle != null) {
            currentCircle.remove();
        }

        CircleOptions circleOptions;
        circleOptions = new CircleOptions();
        circleOptions.fillColor(0x44008833);
        // Radius in meters
        circleOptions.radius(selectedDistance * 1000);
        circleOptions.center(new LatLng(
                lastLocation.getLatitude(),
                lastLocation.getLongitude()));
        circleOptions.strokeWidth(2f);
        circleOptions.strokeColor(0xCC00CC33);
        currentCircle = googleMap.addCircle(circleOptions);
    }

    /**
     * Null or empty arrays are left as they are. Every value must be a Marker, or the cast fails.
     */
    public static void clearMarkers(AroundFragment fragment, SparseArray sparseArray) {
        if (sparseArray != null) {
            if (sparseArray.size() > 0) {
                // Walks by index and looks each marker up by its key, then clears all keys after
                // removing the markers from the map.
                for (int i = 0; i < sparseArray.size(); i++) {
                    ((Marker) sparseArray.get(sparseArray.keyAt(i))).remove();
                }
                sparseArray.clear();
            }
        }
    }

    /**
     * Must be implemented by the host activity; see onAttach.
     */
    public interface AroundListener {
        void onTitleChanged(String title);
        void onLinkOpened(Uri uri);
    }
}

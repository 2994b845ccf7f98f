/*
 * Shows one pharmacy, read through a CursorLoader from the content URI passed as the "uri"
 * argument: its name, phone, address, distance from the last saved location, map marker and
 * coupons. The map arrives asynchronously through onMapReady and the row through onLoadFinished,
 * in either order. The loader is restarted on every resume, so changes in the subscription
 * preference show up. That preference decides whether the marker and coupons appear or the
 * subscribe prompt is shown instead. Taps on the phone number and on the subscribe button reach
 * the host activity through mListener, which holds it from onAttach to onDetach.
 */
package app.pharmacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telnolin.cinetcore.pharmacy.ci.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PharmacyDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks, OnMapReadyCallback {

    /**
     * Columns requested from the pharmacy URI; onLoadFinished looks each up with
     * getColumnIndexOrThrow, so every column it reads must stay listed here or the lookup throws.
     */
    public static final String[] PROJECTION = {"_id", "id", "name", "lat", "lng", "address", "contacts", "coupons"};
    private Uri mPharmacyUri;
    private TextView mNameView;
    private TextView mTelView;
    private TextView mAddressView;
    private TextView mCouponsView;
    private LinearLayout mSubscribeLayout;
    private Button mSubscribeBtn;
    private TextView mDistanceView;
    private GoogleMap mMap;
    /**
     * Package-visible so PhoneClickListener can read it at click time.
     */
    PharmacyDetailsListener mListener;
    /**
     * The single marker placed on the map; it is removed before a reload adds a new one, so
     * markers do not pile up.
     */
    private Marker mMarker;
    private AdView mAdView;
    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without a uri argument mPharmacyUri stays null and onCreateLoader returns no loader.
            mPharmacyUri = args.getParcelable("uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_pharmacy, container, false);
        mNameView = (TextView) view.findViewById(R.id.details_pharmacy_name);
        mTelView = (TextView) view.findViewById(R.id.details_pharmacy_tel);
        mAddressView = (TextView) view.findViewById(R.id.details_pharmacy_address);
        mCouponsView = (TextView) view.findViewById(R.id.details_pharmacy_coupons);
        mSubscribeLayout = (LinearLayout) view.findViewById(R.id.details_pharmacy_subscribe_layout);
        mSubscribeBtn = (Button) view.findViewById(R.id.details_pharmacy_subscribe);
        mDistanceView = (TextView) view.findViewById(R.id.details_pharmacy_distance);
        mAdView = (AdView) view.findViewById(R.id.adView);

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        AdRequest adRequest = adBuilder.build();
        mAdView.loadAd(adRequest);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Hide ads for subscribed users and listed accounts
        String prefEmail = mPrefs.getString(getString(R.string.pref_key_email), "");
        // Ads are hidden when the subscription flag is set or the saved email matches a fixed
        // substring or one of a fixed list of addresses; with no saved email only the flag counts.
        if (mPrefs.getBoolean(getString(R.string.pref_key_subscribed), false)
                || prefEmail.contains("examplepay")
                || prefEmail.equals("member1@mail.example")
                || prefEmail.equals("member2@mail.example")
                || prefEmail.equals("member3@mail.example")
                || prefEmail.equals("member4@mail.example")
                || prefEmail.equals("member5@mail.example")
                || prefEmail.equals("member6@mail.example")
                || prefEmail.equals("member7@mail.example")
                || prefEmail.equals("member8@mail.example")
                || prefEmail.equals("member9@mail.example")
                || prefEmail.equals("member10@mail.example")) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }

        mSubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSubscribeClick();
                }
            }
        });

        // The map is a child fragment declared in this layout; getMapAsync calls onMapReady later,
        // possibly after the first row has already been shown.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.details_pharmacy_map);
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader used here; initLoader reuses an existing loader with that
        // id across configuration changes.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PharmacyDetailsListener) {
            mListener = (PharmacyDetailsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDetailsPharmacyFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        // mAdView is null until onCreateView has run.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload the pharmacy so that subscription changes are shown
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Kept for onLoadFinished; a row that loads before the map is ready gets no marker until a
        // later load, such as the restart on resume.
        mMap = map;
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(true);
    }

    @Override
    public Loader onCreateLoader(int loaderID, Bundle args) {
        if (mPharmacyUri != null) {
            return new CursorLoader(getActivity(),
                    mPharmacyUri,
                    PROJECTION,
                    null,
                    null,
                    null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        final Cursor cursor = (Cursor) object;

        // Read on every load, so a subscription change takes effect at the next resume.
        boolean isSubscribed = mPrefs.getBoolean(getString(R.string.pref_key_subscribed), false);

        // Only the first row is used; a null or empty cursor leaves every view as it was.
        if(null != cursor && cursor.moveToFirst()) {

            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            final String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            final String phone = cursor.getString(cursor.getColumnIndexOrThrow("contacts"));
            double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
            String coupons = cursor.getString(cursor.getColumnIndexOrThrow("coupons"));

            mNameView.setText(name);
            mAddressView.setText(address);
            mTelView.setText(phone);
            // A new listener carrying this row's phone replaces any earlier one.
            mTelView.setOnClickListener(new PhoneClickListener(this, phone));
            // A coordinate of exactly 0 on either axis counts as unknown, and then neither
            // distance nor marker is shown.
            if (lat != 0 && lng != 0) {
                // Display distance
                String appLatitude = mPrefs.getString(getString(R.string.pref_key_lat), "");
                String appLongitude = mPrefs.getString(getString(R.string.pref_key_lng), "");

                // With no saved timestamp it defaults to 0, so the computed age is enormous and
                // the distance is hidden.
                long lastLocationTimestamp = mPrefs.getLong(getString(R.string.pref_key_last_location_date), 0L);
                long currentTime = System.currentTimeMillis();
                long duration = (currentTime - lastLocationTimestamp) / 1000;

                // Distance is shown only for a saved, nonzero location less than 1800 seconds (30
                // minutes) old; a fix saved 25 minutes ago gives duration 1500 and is used, while
                // one 31 minutes old gives 1860 and is not.
                if (appLatitude.isEmpty() || appLongitude.isEmpty()
                        || appLatitude.equals("0") || appLongitude.equals("0")
                        || duration >= 1800L) {
                    mDistanceView.setText("");
                    mDistanceView.setVisibility(View.GONE);
                } else {
                    Location pharmacyLocation = new Location("PHARMACY");
                    pharmacyLocation.setLatitude(lat);
                    pharmacyLocation.setLongitude(lng);
                    Location currentLocation = new Location("LOCATION");
                    currentLocation.setLatitude(Double.valueOf(appLatitude));
                    currentLocation.setLongitude(Double.valueOf(appLongitude));
                    float distance = currentLocation.distanceTo(pharmacyLocation);

                    NumberFormat formatter = new DecimalFormat("#.#");
                    // distanceTo gives metres; 1000 or more is shown in km with at most one
                    // decimal, so 2345 m becomes "A 2.3 km" and 850.4 m stays "A 850.4 m", with
                    // the decimal separator of the device locale.
                    String distanceStr = distance >= 1000
                            ? "A " + formatter.format(distance / 1000) + " km"
                            : "A " + formatter.format(distance) + " m";

                    mDistanceView.setText(distanceStr);
                    mDistanceView.setVisibility(View.VISIBLE);
                }

                // Subscribers get the marker and a zoom-15 camera move when the map is ready; if
                // it is not, only the subscribe prompt is hidden.
                if (isSubscribed) {
                    if (mMap != null) {
                        if (mMarker != null) {
                            mMarker.remove();
                        }
                        LatLng latLng = new LatLng(lat, lng);
                        mMarker = mMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title(name)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pharmacy_marker)));

                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    }
                    mSubscribeLayout.setVisibility(View.GONE);
                } else {
                    mSubscribeLayout.setVisibility(View.VISIBLE);
                }

            } else {
                // Without coordinates a subscriber gets a short toast instead of the map, while a
                // non-subscriber's prompt is changed only by the coupon check below.
                mDistanceView.setText("");
                mDistanceView.setVisibility(View.GONE);
                if (isSubscribed) {
                    mSubscribeLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.no_pharmacy_location), Toast.LENGTH_SHORT).show();
                }
            }

            // This check runs after the location branch and can override its prompt visibility: a
            // non-subscriber with coupons always sees the prompt, and a subscriber sees the coupon
            // text.
            if (coupons == null || coupons.isEmpty()) {
                mCouponsView.setText("");
                mCouponsView.setVisibility(View.GONE);
            } else {
                if (isSubscribed) {
                    mCouponsView.setText(coupons);
                    mCouponsView.setVisibility(View.VISIBLE);
                    mSubscribeLayout.setVisibility(View.GONE);
                } else {
                    mCouponsView.setText("");
                    mCouponsView.setVisibility(View.GONE);
                    mSubscribeLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The fragment keeps no reference to the cursor beyond onLoadFinished, so nothing has to be
     * dropped when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        //DO NOTHING
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     * <p/>
     */
    public interface PharmacyDetailsListener {
        /**
         * Called with the phone string of the loaded row when the phone view is tapped.
         */
        void onPhoneClick(String phone);

        /**
         * Called when the subscribe button is tapped.
         */
        void onSubscribeClick();
    }
}

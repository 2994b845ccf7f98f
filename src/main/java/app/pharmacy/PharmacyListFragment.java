/*
 * Shows the pharmacies behind a content uri as a list, ordered by distance from a saved location
 * when that location is recent and by name otherwise. onCreate reads the uri from the arguments,
 * and onCreateView builds the adapter, with or without the location, and sends item clicks to the
 * host's PharmacySelectionListener. onActivityCreated starts the loader. onCreateLoader builds the
 * query, and onLoadFinished and onLoaderReset swap its cursor in and out of the adapter. The host
 * context must implement PharmacySelectionListener, or onAttach throws.
 */
package app.pharmacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import app.list.PharmacyAdapter;

public class PharmacyListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks {

    /**
     * Columns fetched for each row. The click handler reads "id" from the cursor to build the
     * detail uri.
     */
    public static final String[] PROJECTION_COLUMNS = {

            BaseColumns._ID,
            "id",
            "name",
            "address",
            "lat",
            "lng",
            "township",
            "coupons"
    };

    public ListView listView;
    public PharmacyAdapter adapter;

    public Uri uri;

    public SharedPreferences preferences;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments uri stays null, and onCreateLoader then builds no query.
            uri = (Uri) arguments.getParcelable("uri");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pharmacy, container, false);

        listView = (ListView) view.findViewById(R.id.pharmacies);

        View emptyView = view.findViewById(R.id.pharmacies_empty);
        listView.setEmptyView(emptyView);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to false when nothing has been stored yet. The adapter receives the flag as it
        // is.
        boolean subscribed = preferences.getBoolean(getString(R.string.pref_key_subscribed), false);

        // The coordinates are stored as strings. An empty string means none has been saved, and
        // "0" is treated the same way.
        String lat = preferences.getString(getString(R.string.pref_key_lat), "");
        String lng = preferences.getString(getString(R.string.pref_key_lng), "");

        long lastLocationDate = preferences.getLong(
                getString(R.string.pref_key_last_location_date), 0);
        // If no date was ever stored, lastLocationDate is 0, so diff is the whole epoch age in
        // seconds and counts as stale.
        long diff = (System.currentTimeMillis() - lastLocationDate) / 1000; // Existing location age (in seconds)

        // For example, a location saved 20 minutes ago gives diff 1200, which is below 1800, so
        // the location adapter is used. At exactly 30 minutes diff is 1800 and the plain adapter
        // is chosen.
        if (lat.isEmpty() || lng.isEmpty() || lat.equals("0") || lng.equals("0") || diff >= 1800) { // Location is missing or older than 30 minutes
            adapter = new PharmacyAdapter(getContext(), subscribed);
        } else {
            Location location = new Location("LOCATION");
            // The stored strings must parse as doubles. A non-numeric value makes Double.valueOf
            // throw here.
            location.setLatitude(Double.valueOf(lat));
            location.setLongitude(Double.valueOf(lng));
            adapter = new PharmacyAdapter(
                    getContext(),
                    subscribed,
                    location,
                    diff
            );
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cast requires the adapter to return its cursor, positioned on the clicked
                // row, as the item.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);

                // Clicks are ignored once onDetach has cleared the listener.
                if (cursor != null && listener != null) {

                    // The detail uri is built from the pharmacy's "id" column, not from the row id
                    // passed to onItemClick. getColumnIndexOrThrow throws if the projection lacks
                    // "id".
                    Uri pharmacyUri = ProviderContract.PharmacyTable.buildUri(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                    );

                    listener.onTownshipPharmacySelected(pharmacyUri);
                }
            }
        });

        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateLoader does not look at the id, so loader 0 is the only query this fragment runs.
        LoaderManager.getInstance(this).initLoader(0, null, this);

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the only receiver of selections, so attaching to any other context
        // fails at once.
        if (context instanceof PharmacySelectionListener) {
            listener = (PharmacySelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPharmacyFragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        // Clearing the listener here is what makes the click handler's null check drop clicks
        // after detach.
        listener = null;
    }

    public PharmacySelectionListener listener;

    @Override public Loader onCreateLoader(int id, Bundle args) {
        if (uri != null) {

            // Preferences are read again when the loader is created, so the sort uses the values
            // current at query time.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            String lat = preferences.getString(getString(R.string.pref_key_lat), "");
            String lng = preferences.getString(getString(R.string.pref_key_lng), "");

            long lastLocationDate = preferences.getLong(
                    getString(R.string.pref_key_last_location_date), 0);
            // With saved lat 5.32 and lng -4.02, a row at 5.30, -4.00 sorts by 0.02*0.02 +
            // 0.02*0.02 = 0.0008. The saved strings are pasted straight into the ORDER BY text.
            long diff = (System.currentTimeMillis() - lastLocationDate) / 1000; // Existing location age (in seconds)
            // Same staleness rule as in onCreateView. Keep the two in step so the adapter's location
            // and the sort order agree.
            boolean locationExists = !(lat.isEmpty() || lng.isEmpty() || lat.equals("0") || lng.equals("0") || diff >= 1800);

            // With a recent location, sort by squared-like distance; otherwise alphabetically
            return new CursorLoader(getContext(),
                    uri,
                    PROJECTION_COLUMNS,
                    null,
                    null,
                    locationExists ? (
                            "ABS (lat - " + lat + ") * ABS (" + "lat" + " - " + lat + ") " +
                                    "+ ABS (" + "lng" + " - " + lng + ") * ABS (" + "lng" + " - " + lng + ")"
                    ) : (
                            "name" + " ASC"
                    )
            );
        }

        // No uri means no query and no loader.
        return null;
    }

    @Override public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // The adapter takes over the freshly loaded cursor for its rows.
        adapter.swapCursor(cursor);
    }

    @Override public void onLoaderReset(Loader loader) {
        // The adapter stops using the cursor once the loader resets it.
        adapter.swapCursor(null);
    }

    /**
     * Implemented by the host activity. It receives the pharmacy detail uri built from the clicked
     * row's "id".
     */
    public interface PharmacySelectionListener {
        void onTownshipPharmacySelected(Uri uri);
    }
}

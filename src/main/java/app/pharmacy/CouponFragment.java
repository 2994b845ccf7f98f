package app.pharmacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import app.list.PharmacyAdapter;
import utils.DateRangeChecker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment to search pharmacies by coupon and township.
 * Activities that contain this fragment must implement the
 * {@link CouponFragment.CouponSelectionListener} interface
 * to handle interaction events.
 */
public class CouponFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns returned for the pharmacy list. "_id" is required by cursor adapters, and the item
     * click reads "id".
     */
    public static final String[] PROJECTION = {
            "_id",
            "id",
            "name",
            "address",
            "coupons",
            "lat",
            "lng"
    };

    // Layout Views
    public AutoCompleteTextView townshipInput;
    public AutoCompleteTextView couponInput;
    public ListView resultsList;
    public Button sendButton;
    public Button searchButton;
    public CardView resultsCard;
    public TextView pharmaciesMessage;
    public RadioGroup radioGroup;
    public RadioButton onCallRadioButton;
    public String resultsMessage;

    public int searchRequested;    // 0 (not requested) 1 (requested)
    public String couponQuery;     // query entered in coupons input field
    public String townshipQuery;   // query entered in townships input field
    public int onCallFlag;         // 1 (only on call pharmacies), 0 (All pharmacies)

    // callback listener interface
    public CouponSelectionListener listener;

    // Adapter
    public SimpleCursorAdapter couponAdapter;
    public SimpleCursorAdapter townshipAdapter;
    public PharmacyAdapter pharmacyAdapter;

    public CouponFragment() {
        // Required empty public constructor
    }

    /**
     * Fails with a RuntimeException when the context does not implement CouponSelectionListener.
     * The listener is cleared again in onDetach.
     */
    @Override
    public void onAttach (final Context context) {
        super.onAttach(context);
        if (context instanceof CouponSelectionListener) {
            listener = (CouponSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCouponFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment in containers activity's view
        final View coupon_root = inflater.inflate(R.layout.fragment_coupon, container, false);

        /*
            Find Layout Views
        */

        onCallFlag = 0; // default is all pharmacies
        // Both flags are reset every time the view is built, before any saved state is read.
        searchRequested = 0; // default is not requested

        // for sending queries
        couponInput = coupon_root.findViewById(R.id.coupon);
        townshipInput = coupon_root.findViewById(R.id.township);
        resultsList = (ListView) coupon_root.findViewById(R.id.results);
        sendButton = (Button) coupon_root.findViewById(R.id.send);
        pharmaciesMessage = (TextView) coupon_root.findViewById(R.id.pharmacies_msg);
        radioGroup = (RadioGroup) coupon_root.findViewById(R.id.radiogroup);
        onCallRadioButton = (RadioButton) coupon_root.findViewById(R.id.oncall_radiobutton);

        // for toggling the search card
        resultsCard = (CardView) coupon_root.findViewById(R.id.cardview);
        searchButton = (Button) coupon_root.findViewById(R.id.search);

        /*
            Extract the values from shared preferences if they were previously saved
        */
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        /*
            check if on-call pharmacies data has been fetched and saved to the local
            database and if today is within its date range
        */
        final int on_call_fetched = preferences.getInt(getString(R.string.pref_key_pharmacies_on_call_fetched), 0);
        // Empty strings are the defaults when no range has been saved.
        final String begin_date = preferences.getString(getString(R.string.pref_key_begin), "");
        final String end_date = preferences.getString(getString(R.string.pref_key_end), "");
        final boolean is_in_range = DateRangeChecker.isInRange(new Date(), begin_date, end_date);

        // if the above data is not present locally disable the on-call radio button.
        if (on_call_fetched == 1 && is_in_range) {

            // check if we are in on-call period: today is a saturday or sunday, or the current
            // hour is 7 PM or later or before 8 AM. (24 hours format)
            final Date date = new Date();
            // Locale.US keeps the short day names as "Sat" and "Sun" whatever the device locale
            // is.
            final java.text.SimpleDateFormat short_day = new SimpleDateFormat("E", Locale.US);
            // "H" gives the hour from 0 to 23.
            final SimpleDateFormat hour_formatter = new SimpleDateFormat("H");
            final String current_day = short_day.format(date);
            final String current_hour = hour_formatter.format(date);

            // Examples: a Friday at 19:00 or a Tuesday at 07:59 counts as on call. A Tuesday at
            // 08:00 does not.
            if (current_day.equals("Sat") || current_day.equals("Sun")
                    || Integer.valueOf(current_hour) >= 19
                    || Integer.valueOf(current_hour) < 8) {
                // we are in on-call period
                onCallFlag = 1;
                // The radio group listener is registered further down, so this does not fire it.
                // That is why onCallFlag is also set directly.
                onCallRadioButton.setChecked(true);
            }

        } else {
            // disable the radio button
            onCallRadioButton.setEnabled(false);
            // Shown only when the on-call option is disabled.
            coupon_root.findViewById(R.id.uptodate).setVisibility(View.VISIBLE);
        }

        // check if results message is present
        if (savedInstanceState != null && savedInstanceState.keySet().contains("results_msg")) {
            // Restores the message saved in onSaveInstanceState under the same "results_msg" key.
            resultsMessage = savedInstanceState.getString("results_msg");
            couponQuery = savedInstanceState.getString("coupon_query");
            townshipQuery = savedInstanceState.getString("township_query");
            searchRequested = savedInstanceState.getInt("search_requested");
            pharmaciesMessage.setText(resultsMessage);
            pharmaciesMessage.setVisibility(View.VISIBLE);
        }

        // Initialize the loader.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        /*
            Determine if phone's geolocation was saved in the shared preferences.
            Then check if the location data is less than 30 minutes old,
            so that an old location isn't used during sorting
        */
        final String lat = preferences.getString(
            getString(R.string.pref_key_lat), ""
        );
        final String lng = preferences.getString(
            getString(R.string.pref_key_lng), ""
        );
        // A missing date defaults to 0, which gives a very large age, so name sorting is used.
        final long last_location_date = preferences.getLong(
            getString(R.string.pref_key_last_location_date), 0
        );

        // difference in seconds between the last update and now
        final long last_location_age = (System.currentTimeMillis() - last_location_date) / 1000;

        /*
            If phone's geolocation is present in preferences and is less than 30
            minutes old then use it to sort the results else sort them with respects
            to names
        */
        if (lat.isEmpty() || lng.isEmpty() || lat.equals("0") || lng.equals("0") || last_location_age >= 1800) {
            // bind the PharmacyAdapter to the ListView
            pharmacyAdapter = new PharmacyAdapter(getContext(), true);

        } else {
            // transform the strings (lat, lng) into a Location object
            final Location location = new Location("LOCATION");
            // Reached only with non-empty values other than "0" that are under 1800 s (30 min)
            // old. The test matches onCreateLoader, so adapter and query agree.
            location.setLatitude(Double.valueOf(lat));
            location.setLongitude(Double.valueOf(lng));
            // bind the PharmacyAdapter to the ListView and provide the location to use to sort the data
            pharmacyAdapter = new PharmacyAdapter(getContext(), true, location, last_location_age);
        }

        // The list starts with no cursor. Loader results are swapped in by onLoadFinished.
        resultsList.setAdapter(pharmacyAdapter);
        // Set the ListView's OnItemClickListener to listen for interactions with ListView items
        resultsList.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (final AdapterView<?> parent, final View view, final int position, final long id){
                    // Get the cursor, positioned to the corresponding row in the result set
                    final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                    // The listener is null after onDetach, so clicks are ignored from then on.
                    if (cursor != null && listener != null) {
                        // Uses the "id" column, not the row "_id", to build the pharmacy URI.
                        final long pharma_id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                        listener.onCouponSelected(
                                ProviderContract.PharmacyTable.buildUri(pharma_id)
                        );
                    }
                }
            }
        );

        // setup coupons suggestions
        couponAdapter = new SimpleCursorAdapter (
                getContext(), android.R.layout.simple_list_item_1, null,
                new String[]{"name"},
                new int[]{android.R.id.text1}, 0
        );
        couponInput.setAdapter(couponAdapter);
        couponAdapter.setFilterQueryProvider(
                new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery (final CharSequence constraint) {
                        // The typed text is wrapped in % for a substring match and passed as a
                        // selection argument, not joined into the SQL.
                        return getContext().
                                getContentResolver().
                                query(
                                        ProviderContract.CouponTable.CONTENT_URI,
                                        new String[]{"_id", "name"},
                                        "name LIKE ?",
                                        new String[]{"%" + constraint + "%"},
                                        "name ASC"
                                );
                    }
                }
        );
        // Makes a picked suggestion put its name, not the cursor's row text, in the field.
        couponAdapter.setCursorToStringConverter(
                new CouponNameConverter()
        );

        // setup townships suggestions
        townshipAdapter = new SimpleCursorAdapter (
                getContext(), android.R.layout.simple_list_item_1, null,
                new String[]{"name"},
                new int[]{android.R.id.text1}, 0
        );
        townshipInput.setAdapter(townshipAdapter);
        townshipAdapter.setFilterQueryProvider(
                new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery (final CharSequence constraint) {
                        return getContext().
                                getContentResolver().
                                query(
                                        ProviderContract.TownshipTable.CONTENT_URI,
                                        new String[]{"_id", "name"},
                                        "name LIKE ?",
                                        new String[]{"%" + constraint + "%"},
                                        "name ASC"
                                );
                    }
                }
        );
        townshipAdapter.setCursorToStringConverter(
                new TownshipNameConverter()
        );

        // Press the keyboard's search action to search
        townshipInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction (final TextView v, final int actionId, final KeyEvent event) {
                        boolean action_taken = false;
                        // Only the search action is consumed. Returning false leaves other actions
                        // to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            search(CouponFragment.this);
                            action_taken = true;
                        }
                        return action_taken;
                    }
                }
        );

        // setup send button to query data when needed
        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick (final View v) {
                        search(CouponFragment.this);
                    }
                }
        );

        // setup the radio group listener
        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged (final RadioGroup group, final int checkedId) {
                        // The flag always follows the selection. The query re-runs only after a
                        // search has been requested and both fields are filled.
                        if (checkedId == R.id.oncall_radiobutton) {
                            onCallFlag = 1;
                        } else {
                            onCallFlag = 0;
                        }
                        if (searchRequested == 1) {
                            couponQuery = couponInput.getText().toString();
                            townshipQuery = townshipInput.getText().toString();
                            if (!couponQuery.isEmpty() && !townshipQuery.isEmpty()) {
                                /*
                                    Restarting the pharmacies loader with the search items
                                    'couponQuery' and 'townshipQuery' to filter the results
                                    by coupon name and township of the pharmacies
                                 */
                                LoaderManager.getInstance(CouponFragment.this).restartLoader(0, null, CouponFragment.this);
                            } else {
                                Toast.makeText(getContext(), "Tous les champs sont obligatoires.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        );

        // setup search button to show query card
        searchButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        // Shows the query form again. onLoadFinished hides it when results arrive.
                        searchButton.setVisibility(View.GONE);
                        resultsCard.setVisibility(View.VISIBLE);
                    }
                }
        );

        return coupon_root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The item click checks for this null.
        listener = null;
    }

    public interface CouponSelectionListener {
        void onCouponSelected(final Uri data_uri);
    }

    // when the send button is clicked
    public static void search(final CouponFragment fragment) {
        // Set before validation, so later radio changes re-check the fields even if this attempt
        // had empty input.
        fragment.searchRequested = 1;
        fragment.couponQuery = fragment.couponInput.getText().toString();
        fragment.townshipQuery = fragment.townshipInput.getText().toString();
        if (!fragment.couponQuery.isEmpty() && !fragment.townshipQuery.isEmpty()) {
            fragment.pharmaciesMessage.setVisibility(View.VISIBLE);
            /*
                Restarting the pharmacies loader with the search items
                'couponQuery' and 'townshipQuery' to filter the results
                by coupon name and township of the pharmacies
             */
            LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
        } else {
            Toast.makeText(fragment.getContext(), "Tous les champs sont obligatoires.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The fields are read when the loader is created. A change in the queries or the flag needs a
     * restart to take effect.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        /*
            Determine if phone's geolocation was saved in the shared preferences.
            Then check if the location data is less than 30 minutes old,
            so that an old location isn't used during sorting
        */
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String lat = preferences.getString(
            getString(R.string.pref_key_lat), ""
        );
        final String lng = preferences.getString(
            getString(R.string.pref_key_lng), ""
        );
        final long last_location_date = preferences.getLong(
            getString(R.string.pref_key_last_location_date), 0
        );

        // difference in seconds between the last update and now
        final long last_location_age = (System.currentTimeMillis() - last_location_date) / 1000;

        /*
            If phone's geolocation is present in preferences and is less than 30
            minutes old then use it to sort the results else sort them with respects
            to names
        */
        final String sort;
        // Same fallback rule as in onCreateView: no usable location, or one 1800 s or older, gives sorting by
        // name.
        if (lat.isEmpty() || lng.isEmpty() || lat.equals("0") || lng.equals("0") || last_location_age >= 1800) {
            sort = "name ASC";
        } else {
            // Sorts by squared degree distance, nearest first. No square root is needed because
            // the order stays the same. Example: a difference of 0.1 in both lat and lng gives
            // 0.01 + 0.01 = 0.02.
            sort = "ABS (lat - " + lat + ") * ABS (" +
                    "lat - " + lat + ") + ABS (" +
                    "lng - " + lng + ") * ABS (" +
                    "lng - " + lng + ")";
        }

        // create the pharmacies URI with appended parameters
        final Uri pharmacies_uri = ProviderContract.PharmacyTable.CONTENT_URI
                .buildUpon()
                .appendQueryParameter("coupons", couponQuery)
                .appendQueryParameter("township", townshipQuery)
                .appendQueryParameter("oncall", String.valueOf(onCallFlag))
                .build();

        // The selection is null. Coupon, township and on-call filters reach the provider only as
        // URI query parameters.
        return new CursorLoader (
            getContext(),
            pharmacies_uri,
            PROJECTION,
            null,
            null,
            sort
        );
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {

        // With results, the form collapses behind the search button. With none, it stays open for
        // a new query.
        if (data.getCount() > 0){
            resultsCard.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
        } else {
            searchButton.setVisibility(View.GONE);
            resultsCard.setVisibility(View.VISIBLE);
        }

        // update the messageView with the number of retrieved items
        resultsMessage = "";
        // More than one result uses the plural wording. A count of 0 or 1 uses the singular.
        // Example: 3 results with the on-call flag gives "3 pharmacies de garde ...".
        if (data.getCount() > 1) {
            resultsMessage = data.getCount() + " pharmacies";
            if (onCallFlag == 1) {
                resultsMessage += " de garde";
            }
            if (couponQuery != null && !couponQuery.isEmpty() && townshipQuery != null && !townshipQuery.isEmpty()) {
                resultsMessage += (" acceptent le bon " + couponQuery + " à " + townshipQuery);
            } else if (couponQuery != null && !couponQuery.isEmpty()) {
                resultsMessage += (" acceptent le bon " + couponQuery);
            } else if (townshipQuery != null && !townshipQuery.isEmpty()) {
                resultsMessage += (" acceptent des bons à " + townshipQuery);
            } else {
                resultsMessage += " acceptent des bons";
            }
        } else {
            resultsMessage = data.getCount() + " pharmacie";
            if (onCallFlag == 1) {
                resultsMessage += " de garde";
            }
            if (couponQuery != null && !couponQuery.isEmpty() && townshipQuery != null && !townshipQuery.isEmpty()) {
                resultsMessage += (" accepte le bon " + couponQuery + " à " + townshipQuery);
            } else if (couponQuery != null && !couponQuery.isEmpty()) {
                resultsMessage += (" accepte le bon " + couponQuery);
            } else if (townshipQuery != null && !townshipQuery.isEmpty()) {
                resultsMessage += (" accepte des bons à " + townshipQuery);
            } else {
                resultsMessage += " accepte des bons";
            }
        }
        // Kept in resultsMessage so onSaveInstanceState can save it across recreation.
        pharmaciesMessage.setText(resultsMessage);
        // Swap the new cursor in.
        pharmacyAdapter.swapCursor(data);
    }

    /**
     * Drops the cursor from the adapter so the list stops using it after the loader closes it.
     */
    @Override
    public void onLoaderReset (final Loader<Cursor> loader) {
        /*
            The last Cursor provided to onLoadFinished() above is about to be closed.
            We need to make sure we are no longer using it.
        */
        pharmacyAdapter.swapCursor(null);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // May store null if no load has finished yet. The queries and the search flag go with it,
        // for the message of a redelivered result and for the radio buttons.
        outState.putString("results_msg", resultsMessage);
        outState.putString("coupon_query", couponQuery);
        outState.putString("township_query", townshipQuery);
        outState.putInt("search_requested", searchRequested);
    }
}

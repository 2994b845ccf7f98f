/*
 * Lets the user search pharmacies by township and an optional pharmacy name, with an on-call
 * filter, and lists the results through a SearchPharmacyAdapter. onCreateView binds the views,
 * picks the initial on-call choice from stored schedule data and the clock, builds the result
 * adapter from any recent stored location, and wires township and name autocompletion to
 * content-provider queries. performSearch copies the field text into township and pharmacyName and
 * restarts loader 0. onCreateLoader turns those fields and onCallFilter into query parameters and
 * chooses nearest-first or alphabetical order. onLoadFinished then updates the message, the form
 * visibility and the adapter's cursor. The host must implement both OnSearchPharmacyListener and
 * OnCallListener.
 */
package app.pharmacy;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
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

import app.list.SearchPharmacyAdapter;
import utils.DateRangeChecker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SearchPharmacyFragment extends Fragment implements LoaderManager.LoaderCallbacks, SearchPharmacyAdapter.CallListener {

    /**
     * Columns fetched for the result list; "id" is read on item click to build the pharmacy URI,
     * and lat and lng are the columns the distance order in onCreateLoader uses.
     */
    public final static String[] PROJECTION = {
            "_id",
            "id",
            "name",
            "address",
            "coupons",
            "contacts",
            "lat",
            "lng",
    };

    public OnSearchPharmacyListener listener;
    public OnCallListener onCallListener;

    public AutoCompleteTextView townshipField;
    public AutoCompleteTextView pharmacyNameField;
    public ListView resultsList;
    public Button searchButton;
    public TextView messageText;
    public CardView resultsCard;
    public Button showFormButton;
    public RadioGroup filterRadioGroup;
    public RadioButton onCallRadioButton;

    public SearchPharmacyAdapter resultsAdapter;
    public SimpleCursorAdapter townshipAdapter;
    public SimpleCursorAdapter pharmacyNameAdapter;

    public SharedPreferences preferences;

    /**
     * 1 when only on-call pharmacies are wanted, otherwise 0; it is sent as the oncall query
     * parameter and chooses the message wording.
     */
    public int onCallFilter;
    /**
     * township and pharmacyName are snapshots taken by performSearch and read by onCreateLoader
     * and onLoadFinished, so a reload uses the last searched text, not what is typed now.
     */
    public String township;
    public String pharmacyName;
    /**
     * Set to 1 by an explicit search from the button or keyboard; until then, changing the radio
     * filter does not start a search.
     */
    public int searchRequested;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SearchPharmacyFragment.OnSearchPharmacyListener) {
            listener = (SearchPharmacyFragment.OnSearchPharmacyListener) context;
            // The host also takes the rows' call button (SearchPharmacyAdapter).
            onCallListener = (OnCallListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSearchPharmacyFragmentInteractionListener");
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_pharmacy, container, false);

        // Initialize variables
        onCallFilter = 0;
        // Reset on every view creation, so a recreated view starts with no search requested and
        // the all-pharmacies filter.
        searchRequested = 0;

        townshipField = view.findViewById(R.id.township);
        pharmacyNameField = view.findViewById(R.id.pharmacy_name);
        resultsList = view.findViewById(R.id.results);
        searchButton = view.findViewById(R.id.send);
        messageText = view.findViewById(R.id.pharmacies_msg);
        resultsCard = view.findViewById(R.id.cardview);
        showFormButton = view.findViewById(R.id.search);

        filterRadioGroup = view.findViewById(R.id.radiogroup);
        onCallRadioButton = view.findViewById(R.id.oncall_radiobutton);

        // Assigned before initLoader, because creating loader 0 calls onCreateLoader, which reads
        // preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        LoaderManager.getInstance(this).initLoader(0, null, this);

        boolean subscribed = preferences
                .getBoolean(getString(R.string.pref_key_subscribed), false);
        int pharmaciesOnCallFetched = preferences
                .getInt(getString(R.string.pref_key_pharmacies_on_call_fetched), 0);

        String beginDate = preferences.getString(getString(R.string.pref_key_begin), "");
        String endDate = preferences.getString(getString(R.string.pref_key_end), "");

        // The on-call option can be used only when on-call data has been fetched (flag 1) and now
        // falls within the stored begin–end range.
        boolean isDateInRange = DateRangeChecker.isInRange(new Date(), beginDate, endDate);
        if (
                pharmaciesOnCallFetched == 1 &&
                isDateInRange
        ) {
            Date date = new Date();
            // The day name is forced to US English so it can be compared with Sat and Sun; the
            // hour uses 24-hour H, for example 20 at 8 pm.
            String currentDay = new SimpleDateFormat("E", Locale.US).format(date);
            String currentHour = new SimpleDateFormat("H").format(date);

            // Weekends and 19:00–07:59 preselect on-call. On a Tuesday at hour 20, 20 ≥ 19 gives
            // on-call; at hour 8 no condition holds and the filter stays on all pharmacies.
            if (
                    currentDay.equals("Sat")
                    || currentDay.equals("Sun")
                    || Integer.valueOf(currentHour) >= 19
                    || Integer.valueOf(currentHour) < 8
            ) {
                onCallFilter = 1;
                // Checked before the radio group listener is attached below, so this does not
                // start a search.
                onCallRadioButton.setChecked(true);
            }
        } else {
            // Without fetched on-call data, or outside the date range, on-call cannot be chosen
            // and onCallFilter stays 0.
            onCallRadioButton.setEnabled(false);
            view.findViewById(R.id.uptodate)
                    .setVisibility(View.VISIBLE);
        }

        String previousLatitude = preferences.getString(getString(R.string.pref_key_lat), "");
        String previousLongitude = preferences.getString(getString(R.string.pref_key_lng), "");
        long lastLocationDate = preferences.getLong(getString(R.string.pref_key_last_location_date), 0);

        long now = System.currentTimeMillis();

        // lastLocationDate defaults to 0, so with no stored date elapsedSeconds is very large and
        // the location counts as stale.
        long elapsedSeconds = (now - lastLocationDate)/1000;

        // A location is used only when both coordinates are present, neither is "0", and it is
        // less than 1800 seconds (30 minutes) old; onCreateLoader repeats the same test, so the
        // two must stay in step.
        if (
                previousLatitude.isEmpty()
                        || previousLongitude.isEmpty()
                        || previousLatitude.equals("0")
                        || previousLongitude.equals("0")
                        || elapsedSeconds >= 1800
        ) {
            resultsAdapter = new SearchPharmacyAdapter(
                    getContext(),
                    subscribed,
                    this
            );
        } else {
            // The coordinates are stored as strings and parsed here; the adapter also gets the
            // location's age in seconds.
            Location location = new Location("LOCATION");
            location.setLatitude(Double.valueOf(previousLatitude));
            location.setLongitude(Double.valueOf(previousLongitude));

            resultsAdapter = new SearchPharmacyAdapter(
                    getContext(),
                    subscribed,
                    this,
                    location,
                    elapsedSeconds
            );
        }

        resultsList.setAdapter(resultsAdapter);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor clickedItem = (Cursor) parent.getItemAtPosition(position);

                // listener is null after onDetach; the row's id column, not _id, is turned into
                // the pharmacy URI handed to the host.
                if (clickedItem != null && listener != null) {
                    long pharmacyId = clickedItem.getLong(clickedItem.getColumnIndexOrThrow("id"));
                    Uri uri = ProviderContract.PharmacyTable.buildUri(pharmacyId);

                    listener.onPharmacySelected(uri);
                }
            }
        });

        // Township suggestions start with no cursor; rows come from the filter query below as the
        // user types.
        townshipAdapter = new SimpleCursorAdapter(
                getContext(),
                android.R.layout.simple_list_item_1,
                null,
                new String[]{
                        "name"
                },
                new int[]{
                        android.R.id.text1
                },
                0
        );

        townshipField.setAdapter(townshipAdapter);
        townshipAdapter
                .setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        // Substring match: typing co gives LIKE %co% over township names, sorted A
                        // to Z.
                        String where = "name LIKE ?";
                        String[] args = new String[]{
                                "%"+ constraint +"%"
                        };
                        String order = "name ASC";
                        ContentResolver resolver = getContext().getContentResolver();

                        return resolver.query(
                                ProviderContract.TownshipTable.CONTENT_URI,
                                new String[]{
                                        "_id",
                                        "name"
                                },
                                where,
                                args,
                                order
                        );
                    }
                });

        townshipAdapter.setCursorToStringConverter(new TownshipNameCursorConverter());

        townshipField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Rebuilt on every township edit so that its query captures the current township
                // text s. The adapter it replaces closes its cursor first.
                if (pharmacyNameAdapter != null) pharmacyNameAdapter.changeCursor(null);
                pharmacyNameAdapter = new SimpleCursorAdapter(
                        getContext(),
                        android.R.layout.simple_list_item_1,
                        null,
                        new String[]{
                                "name"
                        },
                        new int[]{
                                android.R.id.text1
                        },
                        0
                );

                pharmacyNameField.setAdapter(pharmacyNameAdapter);
                pharmacyNameAdapter
                        .setFilterQueryProvider(new FilterQueryProvider() {
                            @Override
                            public Cursor runQuery(CharSequence constraint) {
                                // Suggested names must contain the typed text and belong to the
                                // township currently in the township field, compared without
                                // regard to case.
                                String where = "name LIKE ? AND township = ? COLLATE NOCASE";
                                String[] args = new String[]{
                                        "%"+ constraint +"%",
                                        String.valueOf(s)
                                };
                                String order = "name ASC";
                                ContentResolver resolver = getContext().getContentResolver();

                                return resolver.query(
                                        ProviderContract.PharmacyTable.CONTENT_URI,
                                        new String[]{
                                                "_id",
                                                "name"
                                        },
                                        where,
                                        args,
                                        order
                                );
                            }
                        });

                pharmacyNameAdapter.setCursorToStringConverter(new PharmacyNameCursorConverter());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true marks an explicit search, which lets later filter changes rerun it.
                performSearch(SearchPharmacyFragment.this, true);
            }
        });

        filterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID) {
                if(radioButtonID == R.id.oncall_radiobutton) {
                    onCallFilter = 1;
                } else {
                    onCallFilter = 0;
                }

                // Filter changes rerun the search only after an explicit search, passing false
                // because they are not one themselves.
                if (searchRequested == 1) {
                    performSearch(SearchPharmacyFragment.this, false);
                }
            }
        });

        pharmacyNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard search action on the name field behaves like the search button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(SearchPharmacyFragment.this, true);
                    handled = true;
                }
                return handled;
            }
        });

        showFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the search form that onLoadFinished hides when results are found.
                showFormButton.setVisibility(View.GONE);
                resultsCard.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
        // Both host references are cleared together, since onAttach set both from the same
        // context.
        onCallListener = null;
    }

    public interface OnSearchPharmacyListener {
        void onTownshipSelected(String query);
        void onPharmacySelected(Uri uri);
    }

    public interface OnCallListener {
        void onCall(String contacts);
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        String previousLatitude = preferences.getString(getString(R.string.pref_key_lat), "");
        String previousLongitude = preferences.getString(getString(R.string.pref_key_lng), "");
        long lastLocationDate = preferences.getLong(getString(R.string.pref_key_last_location_date), 0);

        long now = System.currentTimeMillis();

        long elapsedSeconds = (now - lastLocationDate)/1000;
        boolean fromLocation = false;

        // Same freshness rule as in onCreateView: stored coordinates, not "0", less than 1800
        // seconds old.
        if (
                !previousLatitude.isEmpty() &&
                !previousLongitude.isEmpty() &&
                !previousLatitude.equals("0") &&
                !previousLongitude.equals("0") &&
                elapsedSeconds < 1800
        ) {
            fromLocation = true;
        }

        // Search text and filter travel as URI query parameters; selection and its arguments are
        // null in the CursorLoader below, so filtering rests on these parameters.
        Uri uri = ProviderContract.PharmacyTable.CONTENT_URI
                .buildUpon()
                .appendQueryParameter("township", township)
                .appendQueryParameter("name", pharmacyName)
                .appendQueryParameter("oncall", String.valueOf(onCallFilter))
                .build();

        // Nearest first, by squared difference in degrees. With a stored lat of 5.3 and lng of
        // -4.0, a row at 5.4, -4.1 scores 0.01 + 0.01 = 0.02, and one at 5.3, -4.0 scores 0 and
        // comes first. Without a fresh location, the order is alphabetical by name.
        String order = fromLocation ? "ABS (lat - " + previousLatitude + ") * ABS (lat - " + previousLatitude + ") + " + "ABS (lng - " + previousLongitude + ") * ABS (lng - " + previousLongitude + ")" : "name ASC";

        return new CursorLoader(
                getContext(),
                uri,
                PROJECTION,
                null,
                null,
                order
        );
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        // Any result hides the form card and shows the button that reopens it; zero results keep
        // the form open for another search.
        int totalResults = cursor.getCount();
        String message = "";

        if (totalResults > 0) {
            resultsCard.setVisibility(View.GONE);
            showFormButton.setVisibility(View.VISIBLE);
        } else {
            showFormButton.setVisibility(View.GONE);
            resultsCard.setVisibility(View.VISIBLE);
        }

        // Chooses one of four plural messages: with or without a pharmacy name, each in an on-call
        // and an all-pharmacies form; totalResults picks the plural form and is also the first
        // format argument.
        if (pharmacyName != null && !pharmacyName.isEmpty()) {
            if (onCallFilter == 1) {
                message = getResources().getQuantityString(
                        R.plurals.number_of_oncall_pharmacies_found_in_township,
                        totalResults,
                        totalResults,
                        pharmacyName,
                        township
                );
            } else {
                message = getResources().getQuantityString(
                        R.plurals.number_of_pharmacies_found_in_township,
                        totalResults,
                        totalResults,
                        pharmacyName,
                        township
                );
            }
        } else {
            if (onCallFilter == 1) {
                message = getResources().getQuantityString(
                        R.plurals.number_of_oncall_pharmacies_no_name_found_in_township,
                        totalResults,
                        totalResults,
                        township
                );
            } else {
                message = getResources().getQuantityString(
                        R.plurals.number_of_pharmacies_no_name_found_in_township,
                        totalResults,
                        totalResults,
                        township
                );
            }
        }

        messageText.setText(message);
        // The loader owns the cursor; the adapter only receives it here.
        resultsAdapter.swapCursor(cursor);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor when the loader resets.
        resultsAdapter.swapCursor(null);
    }

    /**
     * Static, so the listeners pass the fragment in. fromSearchButton is true for the button and
     * keyboard search and false for reruns after a filter change.
     */
    public static void performSearch(SearchPharmacyFragment fragment, boolean fromSearchButton) {
        if (fromSearchButton) {
            fragment.searchRequested = 1;
        }

        // The field text is snapshotted here; onCreateLoader and onLoadFinished use these copies.
        fragment.township = fragment.townshipField.getText().toString();
        fragment.pharmacyName = fragment.pharmacyNameField.getText().toString();

        // An empty township only shows a toast and no load starts, although searchRequested may
        // already have been set above.
        if (fragment.township.isEmpty()) {
            Toast.makeText(
                    fragment.getContext(),
                    "Veuillez saisir le nom de d'une ville ou commune.",
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            fragment.messageText.setVisibility(View.VISIBLE);

            // restartLoader discards loader 0 and calls onCreateLoader again, so the new text and
            // filter take effect.
            LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
        }
    }
}

/*
 * Lists drugs from the provider's drug table in a ListView sorted by name, filtered by a search
 * field, and reports the tapped row to the host activity as a Drug. A CursorLoader with id 0 feeds
 * a DrugAdapter through swapCursor. Each keystroke stores the text in searchQuery and restarts the
 * loader, and onCreateLoader turns searchQuery into a "name" query parameter. The host must
 * implement DrugSelectionListener, which onAttach checks and onDetach clears. The empty-list text
 * depends on a shared preference flag recording whether drugs were fetched.
 */
package app.pharmacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;

import app.list.DrugAdapter;

public class DrugListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * id, name and price must stay in this projection because the click handler reads them with
     * getColumnIndexOrThrow, which throws if a column is missing.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "id",
            "name",
            "price"
    };

    public ListView listView;
    public DrugAdapter adapter;

    /**
     * null means no filter; it is written by the search field watcher and read by onCreateLoader.
     */
    public String searchQuery;

    public DrugSelectionListener listener;

    public interface DrugSelectionListener {
        void onDrugSelected(Drug drug);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load and every search refresh both use loader id 0. onCreateLoader builds the same query
        // whatever id it gets.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host lacks the interface.
        if (context instanceof DrugSelectionListener) {
            this.listener = (DrugSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDrugFragmentInteractionListener");
        }
    }

    @Override
    public final android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drug, container, false);

        listView = view.findViewById(R.id.drugs);
        TextView emptyView = view.findViewById(R.id.drugs_empty);
        // The ListView shows emptyView whenever the adapter has no rows, both before the first
        // load and when a search matches nothing.
        listView.setEmptyView(emptyView);
        adapter = new DrugAdapter(this.getContext());
        listView.setAdapter(adapter);

        EditText searchField = view.findViewById(R.id.inputSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field sets searchQuery to null, so onCreateLoader queries the whole table instead of
                // filtering on an empty name.
                searchQuery = !TextUtils.isEmpty(s) ? s.toString() : null;
                // restartLoader drops the current loader and builds a new one through
                // onCreateLoader, so the new searchQuery is used; initLoader would reuse the
                // existing loader and keep the old query.
                LoaderManager.getInstance(DrugListFragment.this).restartLoader(0, null, DrugListFragment.this);
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the adapter's items are cursors positioned at the clicked row.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // onDetach clears listener, so clicks that arrive after that are dropped.
                if (cursor != null && DrugListFragment.this.listener != null) {
                    int drugId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    String drugName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    int drugPrice = cursor.getInt(cursor.getColumnIndexOrThrow("price"));
                    // A row with id 12, name "Aspirine" and price 500 becomes new Drug(12,
                    // "Aspirine", 500); price is read as an int.
                    Drug selectedDrug = new Drug(drugId, drugName, drugPrice);
                    DrugListFragment.this.listener.onDrugSelected(selectedDrug);
                }
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // The flag is stored as an int: any non-zero value counts as fetched, and 0 or a missing
        // key counts as not fetched.
        boolean fetched = prefs.getInt(
                this.getString(R.string.pref_key_drugs_fetched), 0) != 0;

        // Before any fetch the empty text says the list is empty; after a fetch an empty list
        // means the search found nothing.
        if (!fetched) {
            emptyView.setText(this.getString(R.string.empty_drugs_list));
        }
        else {
            emptyView.setText("Médicament introuvable");
        }

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri = ProviderContract.DrugTable.CONTENT_URI;
        // Typing "para" turns the URI into CONTENT_URI?name=para. Selection and selection args are
        // null, so this parameter is the only filter the provider receives.
        if (this.searchQuery != null) {
            Uri.Builder builder = baseUri.buildUpon();
            builder.appendQueryParameter("name", this.searchQuery);
            baseUri = builder.build();
        }
        return new CursorLoader(this.getContext(),
                baseUri,
                PROJECTION,
                null,
                null,
                "name ASC");
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Runs after each finished load, including every restart, so the list follows the latest
        // query.
        adapter.swapCursor(cursor);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference before the loader's cursor goes away.
        adapter.swapCursor(null);
    }

}

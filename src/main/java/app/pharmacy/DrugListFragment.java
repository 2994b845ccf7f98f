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

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;

import app.list.DrugAdapter;

/**
 * Searchable drug list sorted by name. Tapping a row hands the host a Drug built from the id, name
 * and price columns.
 */
public class DrugListFragment extends androidx.fragment.app.n implements c1.a_2.a_3 {

    /**
     * The item click reads id, name and price by column name, so these columns must stay in the
     * projection.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "id",
            "name",
            "price"
    };

    public ListView listView;
    public DrugAdapter adapter;

    public String searchQuery;

    public DrugSelectionListener listener;

    public interface DrugSelectionListener {
        void onDrugSelected(Drug drug);
    }

    @Override
    public final void H(Bundle savedInstanceState) {
        Y = true;
        // The first load and every search refresh both use loader id 0. g builds the same query
        // whatever id it gets.
        c1.a_2.b(this).c(0, this);
    }

    @Override
    public final void K(Context context) {
        super.K(context);
        if (context instanceof DrugSelectionListener) {
            this.listener = (DrugSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDrugFragmentInteractionListener");
        }
    }

    @Override
    public final android.view.View M(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drug, container, false);

        listView = view.findViewById(R.id.drugs);
        TextView emptyView = view.findViewById(R.id.drugs_empty);
        listView.setEmptyView(emptyView);
        adapter = new DrugAdapter(this.q());
        listView.setAdapter(adapter);

        EditText searchField = view.findViewById(R.id.inputSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field sets searchQuery to null, so g queries the whole table instead of
                // filtering on an empty name.
                searchQuery = !TextUtils.isEmpty(s) ? s.toString() : null;
                c1.a_2.b(DrugListFragment.this).d(0, DrugListFragment.this);
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // P clears listener, so clicks that arrive after that are dropped.
                if (cursor != null && DrugListFragment.this.listener != null) {
                    int drugId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    String drugName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    int drugPrice = cursor.getInt(cursor.getColumnIndexOrThrow("price"));
                    Drug selectedDrug = new Drug(drugId, drugName, drugPrice);
                    DrugListFragment.this.listener.onDrugSelected(selectedDrug);
                }
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.q());
        // The flag is stored as an int, and any nonzero value counts as fetched.
        boolean fetched = prefs.getInt(
                this.E(R.string.pref_key_drugs_fetched), 0) != 0;

        // Before the first fetch, the empty view says the list has not been loaded. After a fetch,
        // an empty list means the search matched nothing.
        if (!fetched) {
            emptyView.setText(this.E(R.string.empty_drugs_list));
        }
        else {
            emptyView.setText("Médicament introuvable");
        }

        return view;
    }

    @Override
    public final void P() {
        Y = true;
        this.listener = null;
    }

    @Override
    public final d1.c_2 g(int id) {
        Uri baseUri = ProviderContract.DrugTable.CONTENT_URI;
        // The search text goes on the content URI as a "name" query parameter. The selection and
        // its arguments stay null.
        if (this.searchQuery != null) {
            Uri.Builder builder = baseUri.buildUpon();
            builder.appendQueryParameter("name", this.searchQuery);
            baseUri = builder.build();
        }
        return new d1.b_2(this.q(),
                baseUri,
                PROJECTION,
                null,
                null,
                "name ASC");
    }

    @Override
    public final void j(d1.c_2 cursorLoader, Object data) {
        Cursor cursor = (Cursor) data;
        adapter.r(cursor);
    }

    @Override
    public final void f() {
        adapter.r(null);
    }

}

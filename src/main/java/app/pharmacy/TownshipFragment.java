/*
 * Shows a searchable list of townships and hands the host activity a pharmacy Uri filtered by the
 * tapped township. Each keystroke stores the text in query and restarts loader 0. onCreateLoader
 * turns query into a "name" parameter on the township "guard" Uri, sorted by name, and the
 * finished cursor is swapped into the adapter. Tapping a row reads that row's "id" and passes the
 * built Uri to the TownshipSelectionListener, which the host activity must implement.
 */
package app.pharmacy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import app.list.TownshipAdapter;

public class TownshipFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Null until the first keystroke; onCreateLoader sends null as "", so the first load asks with
     * an empty name.
     */
    public String query;
    public ListView listView;
    public EditText searchInput;
    public TownshipAdapter adapter;
    public TownshipSelectionListener selectionListener;
    /**
     * Column names carry the "township." prefix, and the sort order uses the same form.
     */
    public static final String[] TOWNSHIP_COLUMNS = {
            "township._id",
            "township.id",
            "township.name"
    };

    public interface TownshipSelectionListener {
        void onTownshipSelected(Uri uri);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after onCreateView has created the adapter that onLoadFinished fills.
        LoaderManager.getInstance(this).initLoader(0, null, this);

    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TownshipSelectionListener) {
            selectionListener = (TownshipSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTownshipFragmentInteractionListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        selectionListener = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_township, container, false);
        listView = rootView.findViewById(R.id.townships);
        searchInput = rootView.findViewById(R.id.inputSearch);

        View emptyView = rootView.findViewById(R.id.townships_empty);
        listView.setEmptyView(emptyView);

        adapter = new TownshipAdapter(getContext());
        listView.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                query = charSequence.toString();
                // Restarting drops the previous query's loader, so only the latest text produces
                // results.
                LoaderManager.getInstance(TownshipFragment.this).restartLoader(0, null, TownshipFragment.this);
            }

            @Override
            public final void afterTextChanged(Editable editable) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter item is a cursor already moved to the tapped row.
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);

                if (cursor != null && selectionListener != null) {
                    // Reads the "id" column, not "_id", and throws if the column is missing; for
                    // example, id 12 gives the pharmacy CONTENT_URI with township=12 appended as a
                    // query parameter.
                    int townshipId = cursor.getInt(
                            cursor.getColumnIndexOrThrow("id"));
                    Uri townshipUri = ProviderContract.PharmacyTable.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter("township", String.valueOf(townshipId))
                            .build();
                    selectionListener.onTownshipSelected(townshipUri);
                }
            }
        });

        return rootView;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // The selection and its arguments are null, so filtering depends only on the "name"
        // parameter.
        return new CursorLoader(getContext(),
                ProviderContract.TownshipTable.CONTENT_URI
                        .buildUpon().appendPath("guard")
                        .appendQueryParameter("name", query == null ? "" : query)
                        .build(),
                TOWNSHIP_COLUMNS,
                null,
                null,
                "township.name ASC");
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Removes the cursor from the adapter when the loader's data is about to become invalid.
        adapter.swapCursor(null);
    }
}

/*
 * Shows stored health news items in a list and refreshes them from the server. When the view is
 * created it sets up the list and its click handling, then requests getInfos("v2"). If that
 * response is successful, has response code 1 and holds at least one item, a background task
 * deletes every row of the infos table and bulk-inserts the new ones. Separately, a CursorLoader
 * started in onActivityCreated reads that table newest first and hands the cursor to the adapter.
 * A clicked row opens its url in a browser, or otherwise reports its content URI to the host
 * activity, which must implement OnHealthInfosFragmentInteractionListener.
 */
package app.pharmacy;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.list.HealthInfosAdapter;
import app.pharmacy.ui.PharmacyApi;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Infos;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseInfos;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HealthInfosFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Projection used by the loader. The click handler looks up url, content and id by name with
     * getColumnIndexOrThrow, so removing any of them makes a click throw IllegalArgumentException.
     */
    public static final String[] COLUMNS = new String[]{
            "_id",
            "id",
            "published_date",
            "title",
            "intro",
            "content",
            "url"
    };
    public PharmacyApi apiService;
    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is null whenever the fragment
     * is not attached.
     */
    public OnHealthInfosFragmentInteractionListener listener;
    public ListView infosList;
    public HealthInfosAdapter infosAdapter;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface fails at attach time with a
        // RuntimeException, not later on a click.
        if (context instanceof OnHealthInfosFragmentInteractionListener) {
            listener = (OnHealthInfosFragmentInteractionListener) context;

        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHealthInfosFragmentInteractionListener");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_health_infos, container, false);

        infosList = view.findViewById(R.id.infos);
        View infosEmpty = view.findViewById(R.id.infos_empty);
        // The ListView shows this empty view while the adapter has no rows, for example before the
        // loader first delivers.
        infosList.setEmptyView(infosEmpty);
        infosAdapter = new HealthInfosAdapter(getContext());
        infosList.setAdapter(infosAdapter);
        infosList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter returning a Cursor positioned at the clicked row,
                // so the values read below belong to that item.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor != null) {
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    // A non-empty url wins over content: a row that has both opens the browser and
                    // never the details view.
                    if (url != null && !url.isEmpty()) {
                        // Infos.url is set. Show url in webbrowser.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        // Infos.url is not set. Show infos in details fragment if infos.content is set.
                        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                        if (content != null && !content.isEmpty()) {
                            // The listener is cleared in onDetach(), so a click after detaching does
                            // nothing.
                            if (listener != null) {
                                // The URI is built from the server-side id column, not the local
                                // _id; for example, id 42 gives the infos content URI with /42
                                // appended.
                                long infosId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                                Uri infosUri = ContentUris.withAppendedId(ProviderContract.InfosTable.CONTENT_URI, infosId);
                                listener.onInfoSelected(infosUri);
                            }

                        } else {
                            Toast.makeText(getContext(), "Aucun d\u00e9tail disponible", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });

        // API service
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connect and read timeouts are each three minutes. The client and service are built once
        // per onCreateView, so a recreated view sends a fresh request.
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient client = clientBuilder.build();
        Retrofit.Builder apiBuilder = new Retrofit.Builder();
        apiBuilder.baseUrl(getString(R.string.base_url));
        apiBuilder.addConverterFactory(GsonConverterFactory.create());
        apiBuilder.client(client);
        apiService = apiBuilder.build().create(PharmacyApi.class);

        // Import health infos into db from api
        apiService.getInfos("v2").enqueue(new Callback<ResponseInfos>() {
            @Override
            public final void onResponse(Call<ResponseInfos> call,
                                Response<ResponseInfos> response) {
                // A non-2xx response, a null body or a response code other than 1 leaves the table
                // as it is.
                if (response.isSuccessful()) {
                    ResponseInfos res = response.body();
                    if (res != null) {

                        // Response status OK
                        if (res.response == 1) {

                            // This local list shadows the infosList ListView field and holds the
                            // items parsed from the response.
                            List<Infos> infosList = res.infos;
                            final Vector<ContentValues> valuesList = new Vector<>(infosList.size());
                            for (Infos infos : infosList) {
                                ContentValues values = new ContentValues();
                                values.put("id", infos.id);
                                values.put("published_date", infos.published_at);
                                values.put("title", infos.title);
                                values.put("intro", infos.intro);
                                values.put("content", infos.content);
                                values.put("url", infos.url);
                                // Add to vector
                                valuesList.add(values);
                            }

                            // An empty result skips the task, so the old rows are kept rather than
                            // the table being cleared.
                            if (valuesList.size() > 0) {
                                // The delete and insert go through the ContentResolver, which may
                                // block on disk, so they run off the main thread.
                                new AsyncTask<Void, Void, Integer>() {
                                    @Override
                                    protected Integer doInBackground(Void... voids) {
                                        Integer nbInfos = 0;
                                        // If the fragment is no longer attached when the task
                                        // runs, nothing is deleted and 0 is returned. Once begun,
                                        // the import keeps the context it started with.
                                        Context context = getContext();
                                        if (context != null) {
                                            // Clear db table
                                            context.getContentResolver().delete(
                                                    ProviderContract.InfosTable.CONTENT_URI,
                                                    null,
                                                    null);
                                            // Re-import data
                                            ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                                            valuesList.toArray(valuesArray);
                                            // bulkInsert returns the number of rows inserted, and
                                            // onPostExecute logs that number.
                                            nbInfos = context.getContentResolver().bulkInsert(
                                                    ProviderContract.InfosTable.CONTENT_URI,
                                                    valuesArray);
                                        }

                                        return nbInfos;
                                    }

                                    @Override
                                    protected void onPostExecute(Integer nbInfos) {
                                        Log.d("HealthInfosFragment", nbInfos + " infos ins\u00e9r\u00e9es");
                                    }
                                }.execute();
                            }
                        }
                    }
                }
            }

            @Override
            public final void onFailure(Call<ResponseInfos> call, Throwable t) {
            }
        });

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 with this fragment as callbacks; onCreateLoader() does not look at the id.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    // Loads all health infos, newest first
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The null selection and selection arguments select every row. The loader runs the query
        // off the main thread and delivers the cursor to onLoadFinished.
        return new CursorLoader(
                getContext(),
                ProviderContract.InfosTable.CONTENT_URI,
                COLUMNS,
                null,
                null,
                "published_date DESC");
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each new cursor from the loader replaces the adapter's current one.
        infosAdapter.swapCursor(cursor);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's data is about to be invalidated. Passing null stops the adapter
        // from using a cursor that the loader will close.
        infosAdapter.swapCursor(null);
    }

    /**
     * The hosting activity must implement this. onInfoSelected receives an infos table content URI
     * that ends in the item's id.
     */
    public interface OnHealthInfosFragmentInteractionListener {
        void onInfoSelected(Uri infosUri);
    }
}

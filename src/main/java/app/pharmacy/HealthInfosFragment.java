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

import app.list.HealthInfosAdapter;
import app.pharmacy.ui.PharmacyApi;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.data.PharmacyContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Infos;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseInfos;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Lists health infos from the local table through a loader. Each time the view is created, it
 * replaces that table with the list fetched from the API.
 */
public class HealthInfosFragment extends androidx.fragment.app.n implements c1.a_2.a_3 {
    /**
     * Projection for the loader. The click handler reads url, content and id by name, so those
     * columns must stay in it.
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
    public OnHealthInfosFragmentInteractionListener listener;
    public ListView infosList;
    public HealthInfosAdapter infosAdapter;

    @Override
    public final void K(Context context) {
        super.K(context);
        // The host must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnHealthInfosFragmentInteractionListener) {
            listener = (OnHealthInfosFragmentInteractionListener) context;

        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHealthInfosFragmentInteractionListener");
        }
    }

    @Override
    public final View M(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_health_infos, container, false);

        infosList = view.findViewById(R.id.infos);
        View infosEmpty = view.findViewById(R.id.infos_empty);
        infosList.setEmptyView(infosEmpty);
        infosAdapter = new HealthInfosAdapter(q());
        infosList.setAdapter(infosAdapter);
        infosList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked item is read as a Cursor at that row; a null item is ignored.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor != null) {
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    // A non-empty url takes priority: the item opens in an external viewer even
                    // when content is also set.
                    if (url != null && !url.isEmpty()) {
                        // Infos.url is set. Show url in webbrowser.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        p0(intent);
                    } else {
                        // Infos.url is not set. Show infos in details fragment if infos.content is set.
                        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                        if (content != null && !content.isEmpty()) {
                            // The listener is cleared in P(), so a click after detaching does
                            // nothing.
                            if (listener != null) {
                                // The URI is built from the server id column, not the local _id.
                                long infosId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                                Uri infosUri = ContentUris.withAppendedId(PharmacyContract.InfosTable.CONTENT_URI, infosId);
                                listener.onInfoSelected(infosUri);
                            }

                        } else {
                            // With neither url nor content, only a short message is shown.
                            Toast.makeText(q(), "Aucun d\u00e9tail disponible", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });

        // API service
        q8.v_2.a_2 clientBuilder = new q8.v_2.a_2();
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.a();
        clientBuilder.b();
        q8.v_2 client = new q8.v_2(clientBuilder);
        e9.c0_2.a_2 apiBuilder = new e9.c0_2.a_2();
        apiBuilder.a();
        apiBuilder.d.add(f9.a_2.c());
        apiBuilder.b = client;
        apiService = (PharmacyApi) apiBuilder.b().b();

        // Import health infos into db from api
        apiService.getInfos("v2").B(new e9.d_2<ResponseInfos>() {
            @Override
            public final void b(e9.b_2<ResponseInfos> call,
                                e9.a0_2<ResponseInfos> response) {
                if (response.a()) {
                    ResponseInfos res = response.b;
                    if (res != null) {

                        // Response status OK
                        if (res.response == 1) {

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

                            // An empty list leaves the stored table untouched rather than clearing
                            // it.
                            if (valuesList.size() > 0) {
                                new AsyncTask<Void, Void, Integer>() {
                                    @Override
                                    protected Integer doInBackground(Void... voids) {
                                        Integer nbInfos = 0;
                                        // If the fragment is no longer attached when the task
                                        // runs, nothing is deleted and 0 is returned.
                                        if (q() != null) {
                                            // Clear db table
                                            q().getContentResolver().delete(
                                                    PharmacyContract.InfosTable.CONTENT_URI,
                                                    null,
                                                    null);
                                            // Re-import data
                                            ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                                            valuesList.toArray(valuesArray);
                                            // This is the provider's count of inserted rows; it is
                                            // only logged.
                                            nbInfos = q().getContentResolver().bulkInsert(
                                                    PharmacyContract.InfosTable.CONTENT_URI,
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
            public final void a(e9.b_2<ResponseInfos> call, Throwable t) {
            }
        });

        return view;
    }

    @Override
    public final void P() {
        super.P();
        listener = null;
    }

    @Override
    public final void H(Bundle savedInstanceState) {
        super.H(savedInstanceState);
        // Loader id 0 with this fragment as callbacks; g() does not look at the id.
        c1.a_2.b(this).c(0, this);
    }

    // Loads all health infos, newest first
    @Override
    public final d1.c_2 g(int id) {
        return new d1.b_2(
                q(),
                PharmacyContract.InfosTable.CONTENT_URI,
                COLUMNS,
                null,
                null,
                "published_date DESC");
    }

    @Override
    public final void j(d1.c_2 loader, Object data) {
        Cursor cursor = (Cursor) data;
        // The adapter shows whatever cursor the loader delivers; the list updates when a new one
        // arrives.
        infosAdapter.r(cursor);
    }

    @Override
    public final void f() {
        // The loader's data is being reset, so the adapter must stop using the old cursor.
        infosAdapter.r(null);
    }

    public interface OnHealthInfosFragmentInteractionListener {
        void onInfoSelected(Uri infosUri);
    }
}

/*
 * Shows one health info item. onCreate takes the content uri from the arguments and onCreateView
 * binds three text views. A CursorLoader with id 0 then queries that uri for title, date and
 * content. The loader is started in onActivityCreated and restarted on every onResume, so coming
 * back to the screen reloads the row. onLoadFinished fills the views from the first row only.
 */
package app.pharmacy;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telnolin.cinetcore.pharmacy.ci.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Fragment to show the details of an health info
 */
public class HealthInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * onLoadFinished looks these columns up by name, so their order only matters to the query.
     */
    public static final String[] PROJECTION = {
            "_id",
            "id",
            "published_date",
            "title",
            "content"
    };

    /**
     * This is set only from the "uri" argument. When it is absent, onCreateLoader returns null and nothing is
     * queried.
     */
    public Uri uri;

    public TextView titleView;
    public TextView dateView;
    public TextView contentView;

    public HealthInfoFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the text views already exist when the first results arrive.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            uri = arguments.getParcelable("uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_health_infos, container, false);

        titleView = view.findViewById(R.id.details_health_infos_title);
        dateView = view.findViewById(R.id.details_health_infos_date);
        contentView = view.findViewById(R.id.details_health_infos_content);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This must use the same id 0 as the call in onActivityCreated.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle args) {
        if (uri != null) {
            return new CursorLoader(
                    getContext(), uri,
                    PROJECTION, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // An empty result leaves all three views blank, and any rows after the first are ignored.
        if (cursor != null && cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String date = cursor.getString(cursor.getColumnIndexOrThrow("published_date"));
            String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));

            titleView.setText(title);

            // Parses values such as "2021-04-09 14:05:00"; the single H, m and s letters also
            // accept one-digit parts like "9:5:0". Only the date and year are shown, and the time
            // is dropped.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:m:s");
            try {
                dateView.setText(
                        DateUtils.formatDateTime(
                                getContext(),
                                formatter.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            } catch (ParseException e) {
                // A date in another format leaves dateView unchanged, while the title and content
                // are still set.
                e.printStackTrace();
            }

            contentView.setText(content);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}

package app.pharmacy;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnolin.cinetcore.pharmacy.ci.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Fragment to show the details of an health info
 */
public class HealthInfoFragment extends androidx.fragment.app.n implements c1.a_2.a_3 {

    public static final String[] PROJECTION = {
            "_id",
            "id",
            "published_date",
            "title",
            "content"
    };

    /**
     * This is set only from the "uri" argument. When it is absent, g returns null and nothing is
     * queried.
     */
    public Uri uri;

    public TextView titleView;
    public TextView dateView;
    public TextView contentView;

    public HealthInfoFragment() {
    }

    @Override
    public void H(Bundle savedInstanceState) {
        Y = true;

        c1.a_2.b(this).c(0, this);
    }

    @Override
    public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);

        Bundle arguments = B;
        if (arguments != null) {
            uri = arguments.getParcelable("uri");
        }
    }

    @Override
    public View M(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_health_infos, container, false);

        titleView = view.findViewById(R.id.details_health_infos_title);
        dateView = view.findViewById(R.id.details_health_infos_date);
        contentView = view.findViewById(R.id.details_health_infos_content);

        return view;
    }

    @Override
    public void V() {
        Y = true;

        // This must use the same id 0 as the call in H.
        c1.a_2.b(this).d(0, this);
    }

    @Override
    public d1.c_2 g(int i) {
        if (uri != null) {
            return new d1.b_2(
                    q(), uri,
                    PROJECTION, null, null, null);
        }
        return null;
    }

    @Override
    public void j(d1.c_2 cursorLoader, Object data) {
        Cursor cursor = (Cursor) data;
        // Only the first row is shown, and an empty or null cursor leaves the views unchanged.
        // Each column read must be in PROJECTION, or getColumnIndexOrThrow throws.
        if (cursor != null && cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String date = cursor.getString(cursor.getColumnIndexOrThrow("published_date"));
            String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));

            titleView.setText(title);

            // Hour, minute and second may have one or two digits, and parsing uses the device's
            // default time zone. If parsing fails, the date view keeps its previous text while
            // title and content still fill in.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:m:s");
            try {
                dateView.setText(
                        DateUtils.formatDateTime(
                                q(),
                                formatter.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            contentView.setText(content);
        }
    }

    @Override
    public void f() {

    }
}

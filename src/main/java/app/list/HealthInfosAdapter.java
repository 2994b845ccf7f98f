/*
 * CursorAdapter that lists health news items with a title, a publication date and an intro.
 * newView stores a HealthInfosViewHolder in each row's tag, and bindView fills it from the
 * cursor's title, published_date and intro columns.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.telnolin.cinetcore.pharmacy.ci.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class HealthInfosAdapter extends CursorAdapter {

    public HealthInfosAdapter(Context context) {
        // Created without a cursor and with flags 0, so rows appear only once a cursor is
        // supplied.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.health_infos_row, viewGroup, false);
        HealthInfosViewHolder changeViewHolder = new HealthInfosViewHolder(v);
        v.setTag(changeViewHolder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        HealthInfosViewHolder changeViewHolder = (HealthInfosViewHolder) view.getTag();
        // Each of these columns must exist, or getColumnIndexOrThrow throws
        // IllegalArgumentException.
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("published_date"));
        String intro = cursor.getString(cursor.getColumnIndexOrThrow("intro"));

        // The pattern parses in the default time zone and accepts one- or two-digit hour, minute
        // and second fields, so both 9:5:7 and 09:05:07 are read.
        DateFormat f = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        changeViewHolder.titleView.setText(title);

        // Only the date with its year is shown, not the time. A timestamp that fails to parse
        // empties the date view, which a recycled row would otherwise keep, and prints the stack
        // trace.
        try {
            // DateUtils renders the parsed millisecond time in the device's locale and date style.
            changeViewHolder.dateView.setText(DateUtils.formatDateTime(context, f.parse(timestamp).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        } catch (ParseException e) {
            changeViewHolder.dateView.setText("");
            e.printStackTrace();
        }

        changeViewHolder.introView.setText(intro);
    }

    /**
     * Holds the three text views, looked up once per inflated row.
     */
    public static final class HealthInfosViewHolder {
        public final TextView titleView;
        public final TextView dateView;
        public final TextView introView;

        public HealthInfosViewHolder(View parent) {
            titleView = (TextView) parent.findViewById(R.id.infos_title);
            dateView = (TextView) parent.findViewById(R.id.infos_date);
            introView = (TextView) parent.findViewById(R.id.infos_intro);
        }
    }
}

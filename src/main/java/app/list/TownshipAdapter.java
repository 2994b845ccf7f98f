/*
 * Shows one township name per cursor row: newView inflates township_row and tags it with a holder,
 * and bindView writes the row's name column into that holder's text view.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnolin.cinetcore.pharmacy.ci.R;

public final class TownshipAdapter extends androidx.cursoradapter.widget.CursorAdapter {

    public TownshipAdapter(Context context) {
        // No cursor and no flags at construction; rows appear only after a cursor is supplied
        // later.
        super(context, null, 0);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater
                .from(context)
                .inflate(R.layout.township_row, parent, false);
        view.setTag(new TownshipViewHolder(view));
        return view;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        final TownshipViewHolder holder = (TownshipViewHolder) view.getTag();

        // The cursor must have a name column, or getColumnIndexOrThrow throws
        // IllegalArgumentException.
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        // Overwriting the single text view on every bind replaces whatever a recycled row showed,
        // so no reset is needed.
        holder.townshipName.setText(name);
    }

    public static final class TownshipViewHolder {
        public final TextView townshipName;

        public TownshipViewHolder(View view) {
            this.townshipName = (TextView) view.findViewById(R.id.township);
        }
    }
}

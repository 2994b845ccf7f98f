/*
 * Lets a SimpleCursorAdapter turn a cursor row into its display text, taken from the row's name
 * column.
 */
package app.pharmacy;

import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Returns the "name" column of the cursor's current row.
 */
public final class TownshipNameCursorConverter implements SimpleCursorAdapter.CursorToStringConverter {

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        // Used for township suggestions, so "name" here is a township's name.
        return cursor.getString(cursor.getColumnIndex("name"));
    }
}

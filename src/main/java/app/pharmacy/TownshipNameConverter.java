package app.pharmacy;

import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Converts the name of the returned data (Cursor object) by township autocomplete view
 * to a string (CharSequence) which can be used to refresh the associated text box,
 * if the user selects an item
 */
public final class TownshipNameConverter implements SimpleCursorAdapter.CursorToStringConverter {
    @Override
    public CharSequence convertToString (final Cursor cursor) {
        // Puts the suggestion's name in the field. The query selects "name", so the column is
        // present.
        return cursor.getString(cursor.getColumnIndex("name"));
    }
}

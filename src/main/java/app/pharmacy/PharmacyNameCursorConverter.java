package app.pharmacy;

import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Returns the "name" column of the cursor's current row.
 */
public final class PharmacyNameCursorConverter implements SimpleCursorAdapter.CursorToStringConverter {

    @Override
    public final CharSequence convertToString(Cursor cursor) {
        // Used for pharmacy-name suggestions, so the filled-in value is the pharmacy's name.
        return cursor.getString(cursor.getColumnIndex("name"));
    }
}

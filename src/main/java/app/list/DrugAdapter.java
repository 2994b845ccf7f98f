/*
 * CursorAdapter that lists drugs with their prices in rows that alternate grey and white. newView
 * inflates a row and stores a DrugViewHolder in its tag, and bindView reuses that holder to fill
 * the row from the cursor's current position.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.telnolin.cinetcore.pharmacy.ci.R;

import java.text.NumberFormat;

public final class DrugAdapter extends CursorAdapter {

    public DrugAdapter(Context context) {
        // Starts with no cursor and flags 0, so it shows no rows until a cursor is supplied.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.drug_row, viewGroup, false);
        DrugViewHolder changeViewHolder = new DrugViewHolder(v);
        v.setTag(changeViewHolder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        DrugViewHolder changeViewHolder = (DrugViewHolder) view.getTag();
        // Both texts are cleared first, so if a missing column makes getColumnIndexOrThrow throw,
        // the row does not keep a recycled row's values.
        changeViewHolder.nameView.setText("");
        changeViewHolder.priceView.setText("");
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        int price = cursor.getInt(cursor.getColumnIndexOrThrow("price"));
        changeViewHolder.nameView.setText(name);
        // The price is grouped for the default locale before it goes into the format string; for
        // example 12500 becomes 12,500 in an English locale.
        changeViewHolder.priceView.setText(String.format(context.getString(R.string.drug_price_value), NumberFormat.getIntegerInstance().format(price)));

        // Both colours are set explicitly because a recycled view keeps its last background;
        // positions 0, 2, 4 get grey and 1, 3, 5 white.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.grey));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        }
    }

    public static final class DrugViewHolder {
        public final TextView nameView;
        public final TextView priceView;

        public DrugViewHolder(View parent) {
            nameView = (TextView) parent.findViewById(R.id.drug);
            priceView = (TextView) parent.findViewById(R.id.price);
        }
    }
}

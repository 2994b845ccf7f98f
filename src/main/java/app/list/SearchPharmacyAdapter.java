/*
 * Binds pharmacy search results from a cursor into rows, filling name, address, coupons and
 * distance or a no-distance icon the same way PharmacyAdapter does, and adds a call button to each
 * row. bindView also reads a contacts column and sets a click handler that passes that value on.
 * At click time the handler looks up onCallListener on the listener, which it casts to
 * SearchPharmacyFragment. The public fields are read on each bind, so changing them affects only
 * rows bound afterwards.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnolin.cinetcore.pharmacy.ci.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import app.pharmacy.SearchPharmacyFragment;

public final class SearchPharmacyAdapter extends androidx.cursoradapter.widget.CursorAdapter {

    /**
     * Declares no methods; the click handler does not call through this type but casts the
     * listener to SearchPharmacyFragment.
     */
    public interface CallListener {
    }

    public boolean showCoupons;
    /**
     * Must be a non-null SearchPharmacyFragment when a call button is clicked; otherwise the click
     * throws ClassCastException or NullPointerException.
     */
    public CallListener listener;
    /**
     * A value of 1800 or more hides the distance. The three-argument constructor leaves it at 0.
     */
    public long locationAge;
    public Location userLocation;

    public SearchPharmacyAdapter(Context context, boolean showCoupons,
                                 CallListener listener,
                                 Location userLocation, long locationAge) {
        // Starts with no cursor and flags 0; rows appear only after a cursor is supplied later,
        // for example with swapCursor or changeCursor.
        super(context, null, 0);
        this.showCoupons = showCoupons;
        this.listener = listener;
        this.userLocation = userLocation;
        this.locationAge = locationAge;
    }

    /**
     * userLocation is null here, so rows with coordinates show the my_location_off icon rather
     * than a distance.
     */
    public SearchPharmacyAdapter(Context context, boolean showCoupons,
                                 CallListener listener) {
        super(context, null, 0);
        this.showCoupons = showCoupons;
        this.listener = listener;
        this.userLocation = null;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater
                .from(context)
                .inflate(R.layout.search_pharmacy_row, parent, false);
        // The holder also looks up the call button, so search_pharmacy_row must contain an
        // ImageButton with id call.
        view.setTag(new SearchPharmacyViewHolder(view));
        return view;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        final SearchPharmacyViewHolder holder = (SearchPharmacyViewHolder) view.getTag();

        // 重置视图
        holder.pharmacyName.setText("");
        holder.address.setText("");
        holder.coupons.setText("");
        holder.distance.setText("");
        holder.coupons.setVisibility(View.GONE);
        holder.distance.setVisibility(View.GONE);
        // Rows are recycled; this clears text and visibility from a row's previous binding before
        // the branches below set them again.
        holder.noDistance.setVisibility(View.GONE);

        // 获取药店信息
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        final String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        final String coupons = cursor.getString(cursor.getColumnIndexOrThrow("coupons"));
        // Besides name, address, coupons, lat and lng, this column must exist or
        // getColumnIndexOrThrow throws IllegalArgumentException. The value is captured by the
        // click handler below.
        final String contacts = cursor.getString(cursor.getColumnIndexOrThrow("contacts"));
        final double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        final double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));

        // 显示药店名称和地址
        holder.pharmacyName.setText(name);
        holder.address.setText(address);
        // An empty address hides the address view.
        holder.address.setVisibility(address.isEmpty() ? View.GONE : View.VISIBLE);

        // 显示优惠券信息（如果启用且有数据）
        if (showCoupons && coupons != null && !coupons.isEmpty()) {
            holder.coupons.setText(coupons);
            holder.coupons.setVisibility(View.VISIBLE);
        } else {
            holder.coupons.setText("");
            holder.coupons.setVisibility(View.GONE);
        }

        // 处理距离显示
        if (lat == 0 || lng == 0 || userLocation == null) {
            // 没有位置信息
            holder.distance.setText("");
            holder.distance.setVisibility(View.GONE);

            // 区分是药店位置信息缺失还是用户位置信息缺失
            if (lat == 0 || lng == 0) {
                // 药店位置信息缺失
                holder.noDistance.setImageResource(R.drawable.pharmacy_location_off);
                // Either coordinate equal to exactly 0 counts as missing, and this check runs
                // before the user-location check, so it decides the icon when both are missing.
                holder.noDistance.setVisibility(View.VISIBLE);
            } else {
                // 用户位置信息缺失
                holder.noDistance.setImageResource(R.drawable.my_location_off);
                holder.noDistance.setVisibility(View.VISIBLE);
            }
        } else if (locationAge >= 1800) {
            // 位置信息过期
            holder.noDistance.setImageResource(R.drawable.my_location_off);
            // Reached only when both locations are present; a stale location reuses the
            // missing-user-location icon, and the distance stays hidden.
            holder.noDistance.setVisibility(View.VISIBLE);
        } else {
            // 计算并显示距离
            final Location pharmacyLocation = new Location("PHARMACY");
            // The provider string only labels the point; distanceTo reads the coordinates set
            // here.
            pharmacyLocation.setLatitude(lat);
            pharmacyLocation.setLongitude(lng);

            final float distanceInMeters = userLocation.distanceTo(pharmacyLocation);
            final NumberFormat fmt = new DecimalFormat("#.#");

            // Distances of 1000 m or more switch to kilometres with one decimal at most: 2500 m
            // gives "A 2.5 km" and 12.34 m gives "A 12.3 m".
            final String distString = distanceInMeters >= 1000 ?
                    "A " + fmt.format(distanceInMeters / 1000.0f) + " km" :
                    "A " + fmt.format(distanceInMeters) + " m";

            holder.noDistance.setVisibility(View.GONE);
            holder.distance.setText(distString);
            holder.distance.setVisibility(View.VISIBLE);
        }

        // 设置拨打电话按钮
        holder.callButton.setOnClickListener(v -> {
            // The listener and its onCallListener are read on each click, not at bind time, so a
            // handler set on the fragment later still receives calls. Each bind replaces the
            // button's previous click listener, so a recycled row calls with its current contacts
            // value.
            SearchPharmacyFragment.OnCallListener callListener =
                    ((SearchPharmacyFragment) listener).onCallListener;
            // With no handler set, the click does nothing.
            if (callListener != null) {
                callListener.onCall(contacts);
            }
        });
    }

    /**
     * Holds the looked-up child views for one row so each bind skips findViewById; the casts
     * require the view types the layout declares.
     */
    public static final class SearchPharmacyViewHolder {
        public final TextView pharmacyName;
        public final TextView address;
        public final TextView coupons;
        public final TextView distance;
        public final ImageButton callButton;
        public final ImageView noDistance;

        public SearchPharmacyViewHolder(View view) {
            this.pharmacyName = (TextView) view.findViewById(R.id.pharmacy);
            this.address = (TextView) view.findViewById(R.id.address);
            this.coupons = (TextView) view.findViewById(R.id.coupons);
            this.distance = (TextView) view.findViewById(R.id.distance);
            this.callButton = view.findViewById(R.id.call);
            this.noDistance = (ImageView) view.findViewById(R.id.no_distance);
        }
    }
}

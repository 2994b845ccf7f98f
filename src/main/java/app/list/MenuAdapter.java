/*
 * RecyclerView adapter for the home menu. Each title string gets an icon chosen by its exact text,
 * and taps are handled by a MenuClickListener for that title. isFull chooses between two icon
 * variants for the drug price, nearby and coupon entries, while each other entry has a single
 * icon.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnolin.cinetcore.pharmacy.ci.R;

public final class MenuAdapter extends RecyclerView.Adapter {

    /**
     * Titles must match the case strings here and in MenuClickListener exactly, accents and
     * spacing included. A title that matches none gets no icon set and does nothing when tapped.
     */
    public String[] items;
    public OnMenuItemClickListener listener;
    /**
     * When true the plain drawables are used, and when false the _pro variants, for example drugs
     * versus drugs_pro.
     */
    public boolean isFull;

    public static final class MenuViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView iconView;

        public MenuViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.menuImage);
        }
    }

    public MenuAdapter(String[] items, boolean isFull, OnMenuItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.isFull = isFull;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_row, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MenuViewHolder holder = (MenuViewHolder) viewHolder;
        String menuTitle = items[position];
        switch (menuTitle) {
            case "Prix de médicaments":
                holder.iconView.setImageResource(this.isFull ? R.drawable.drugs : R.drawable.drugs_pro);
                break;

            case "Actu Santé":
                holder.iconView.setImageResource(R.drawable.healthinfos);
                break;

            case "Pharmacies de garde":
                holder.iconView.setImageResource(R.drawable.oncall);
                break;

            case "Faire un don":
                holder.iconView.setImageResource(R.drawable.donation);
                break;

            case "A proximité":
                holder.iconView.setImageResource(this.isFull ? R.drawable.near : R.drawable.near_pro);
                break;

            case "Bons & Assurances":
                holder.iconView.setImageResource(this.isFull ? R.drawable.coupon : R.drawable.coupon_pro);
                break;
        }

        // Built on every bind, so a recycled row always acts for its current title.
        MenuClickListener listener = new MenuClickListener(this, menuTitle);
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Declares no methods. MenuClickListener casts the held listener to MainActivity, so the
     * object passed in must be that activity.
     */
    public interface OnMenuItemClickListener {}
}

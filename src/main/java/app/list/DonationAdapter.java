/*
 * RecyclerView adapter that shows each donation as a logo loaded by Picasso and reports row taps
 * to an OnDonationClickListener through DonationClickListener. The list is held by reference, so
 * getItemCount and binding always read its current contents.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.Donation;

import java.util.List;

import com.squareup.picasso.Picasso;

public final class DonationAdapter extends RecyclerView.Adapter {
    public List<Donation> donations;
    public OnDonationClickListener listener;

    /**
     * Caches the row view and its logo image view so binding does not search the layout again.
     */
    public static final class DonationViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView logoView;

        public DonationViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            logoView = (ImageView) itemView.findViewById(R.id.donation_image);
        }
    }

    public DonationAdapter(List<Donation> donations, OnDonationClickListener listener) {
        this.donations = donations;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.donation_row, parent, false);
        return new DonationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DonationViewHolder holder = (DonationViewHolder) viewHolder;
        Donation donation = donations.get(position);
        // Loads donation.logo into the logo view, with no completion callback.
        Picasso.with(holder.itemView.getContext()).load(donation.logo).into(holder.logoView, null);
        // A fresh listener is set on every bind, so a recycled row reports the donation now at its
        // position, not the one it showed before.
        DonationClickListener listener = new DonationClickListener(this, donation);
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return donations.size();
    }

    public interface OnDonationClickListener {
        void onItemClick(Donation donation);
    }
}

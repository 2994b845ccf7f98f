/*
 * Click handler for one donation row. It forwards the donation to the adapter's listener, which is
 * read at click time, so if the listener is replaced, existing rows use the new one.
 */
package app.list;

import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.models.Donation;

public final class DonationClickListener implements View.OnClickListener {

    public final DonationAdapter adapter;
    public final Donation donation;

    public DonationClickListener(DonationAdapter adapter, Donation donation) {
        this.adapter = adapter;
        this.donation = donation;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.onItemClick(donation);
    }
}

/*
 * Shows a list of donations downloaded from the server and reports a tapped item to the hosting
 * activity. onCreateView either restores the list saved by onSaveInstanceState or calls
 * loadDonations. loadDonations builds a Retrofit client, enqueues the request and switches between
 * progress bar, list, empty or error text and retry button as the reply arrives. Both paths wrap
 * the list in a DonationAdapter whose taps go to the listener field, which is set in onAttach and
 * cleared in onDetach.
 */
package app.pharmacy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list.DonationAdapter;
import app.pharmacy.ui.PharmacyApi;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.Donation;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseDonation;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DonationFragment extends Fragment {
    private static final int DEFAULT_CODE = 0;
    private RecyclerView donationList;
    private TextView emptyView;
    private ProgressBar progressBar;
    private Button retryButton;
    private PharmacyApi apiService;
    private DonationSelectionListener listener;
    /**
     * Null until a list has been downloaded or restored.
     */
    private ArrayList<Donation> donations;
    private DonationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_donation, container, false);
        donationList = (RecyclerView) view.findViewById(R.id.donation_list);
        emptyView = (TextView) view.findViewById(R.id.donation_empty);
        progressBar = (ProgressBar) view.findViewById(R.id.donation_progressbar);
        retryButton = (Button) view.findViewById(R.id.donation_retry);

        donationList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A fresh start, or a restore with no saved list because the download had not finished,
        // fetches from the network; otherwise the saved list is shown without any request.
        if (savedInstanceState == null) {
            loadDonations();
        } else {
            Set<String> keys = savedInstanceState.keySet();
            if (!keys.contains("donations")) {
                loadDonations();
            } else {
                donations = savedInstanceState.getParcelableArrayList("donations");
                // The listener field is read when an item is tapped, not when the adapter is
                // built, so a tap while detached does nothing.
                adapter = new DonationAdapter(donations, new DonationAdapter.OnDonationClickListener() {
                    @Override
                    public void onItemClick(Donation donation) {
                        if (listener != null) {
                            listener.onDonationSelected(donation);
                        }
                    }
                });
                donationList.setAdapter(adapter);
            }
        }

        // Retry reruns the whole load, building a new client and service each time.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDonations();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DonationSelectionListener; attaching to any other context throws
        // at once.
        if (context instanceof DonationSelectionListener) {
            listener = (DonationSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDonationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Before each request only the progress bar is shown, clearing the retry button and empty text
     * left by an earlier failure.
     */
    private void loadDonations() {
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connect and read each time out after 3 minutes, so a stalled network keeps the progress
        // bar up that long before onFailure runs.
        TimeUnit unit = TimeUnit.MINUTES;
        clientBuilder.connectTimeout(3, unit);
        clientBuilder.readTimeout(3, unit);
        OkHttpClient client = clientBuilder.build();
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(getString(R.string.base_url));
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        apiService = builder.build().create(PharmacyApi.class);
        // The call runs asynchronously and Retrofit delivers its callbacks on the Android main
        // thread, which lets them touch views directly, possibly after the fragment is detached.
        Call<ResponseDonation> call = apiService.getDonations("v2");
        call.enqueue(new Callback<ResponseDonation>() {
            @Override
            public void onFailure(Call<ResponseDonation> call, Throwable throwable) {
                // An answer for a screen that was left is dropped: there is nothing to show it in.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(getString(R.string.unknown_error));
                retryButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(Call<ResponseDonation> call, Response<ResponseDonation> response) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // Only an HTTP success with a non-null body whose response equals 1 fills the
                // list; any other outcome shows emptyView.
                if (response.isSuccessful()) {
                    ResponseDonation responseBody = response.body();
                    if (responseBody != null) {
                        if (responseBody.response == 1) {
                            // The adapter is replaced rather than updated, so a retry after an
                            // earlier success swaps in the new list.
                            donations = responseBody.donations;
                            adapter = new DonationAdapter(donations, new DonationAdapter.OnDonationClickListener() {
                                @Override
                                public void onItemClick(Donation donation) {
                                    if (listener != null) {
                                        listener.onDonationSelected(donation);
                                    }
                                }
                            });
                            donationList.setAdapter(adapter);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            String errorMsg = responseBody.error;
                            // An error message containing "Aucune" gets the empty-list text; any
                            // other message leaves emptyView's current text as it was.
                            if (errorMsg.contains("Aucune")) {
                                emptyView.setText(getString(R.string.empty_donation_list));
                            }
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreateView can rebuild the adapter without a new request. Until a list has
        // arrived nothing is saved, so the recreated screen downloads it.
        if (donations != null)
            outState.putParcelableArrayList("donations", donations);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     * <p/>
     */
    public interface DonationSelectionListener {
        /**
         * Called with the tapped donation, only while the fragment is attached.
         */
        void onDonationSelected(Donation donation);
    }
}

/*
 * Shows one donation taken from the "donation" argument: its image (with a placeholder until it
 * loads), its description, an amount field and a donate button. A tap only proceeds when the
 * network or SIM country code equals "ci", ignoring case. In that case a whole-number amount of at
 * least 100 starts the payment activity with the payment extras and a new transaction id. onCreate
 * has to run before onCreateView, since the view reads the donation's fields.
 */
package app.pharmacy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telnolin.cinetcore.pharmacy.ci.MyCinetPayActivity;
import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.Donation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Date;
import java.util.UUID;

/**
 * Fragment to show the details of a donation
 */
public class DonationDetailsFragment extends Fragment {

    public static final int NO_FLAGS = 0;

    public Donation donation;

    public ImageView image;
    public TextView description;
    public Button donateButton;
    public EditText amountInput;

    public DonationDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // onCreateView reads the donation's image and description and the click handler reads
            // its organization, so this argument has to be present.
            donation = arguments.getParcelable("donation");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_donation, container, false);

        image = view.findViewById(R.id.details_donation_image);
        description = view.findViewById(R.id.details_donation_description);
        donateButton = view.findViewById(R.id.details_donation_donate);
        amountInput = view.findViewById(R.id.details_donation_amount);

        // The placeholder stays until the image has loaded; the null callback means no success or
        // error hook is attached.
        RequestCreator request = Picasso.with(getContext()).load(donation.image);
        request.placeholder(R.drawable.details_donation_placeholder);
        request.into(image, null);

        description.setText(donation.description);

        donateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // permit stays false when no telephony service is available, and the donation is
                // then refused with a toast.
                boolean permit = false;

                TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // A match on either code is enough, so a foreign SIM on a "ci" network is
                    // accepted.
                    if (telephonyManager.getNetworkCountryIso().equalsIgnoreCase("ci") || telephonyManager.getSimCountryIso().equalsIgnoreCase("ci")) {
                        permit = true;
                    }
                }

                if (!permit) {
                    Toast.makeText(
                            getContext(), getString(R.string.not_authorized_feature),
                            Toast.LENGTH_LONG).show();
                } else {
                    String amount = amountInput.getText().toString();

                    // An empty field does nothing at all: no toast and no payment.
                    if (!amount.isEmpty()) {
                        int amountValue;
                        // More digits than an int holds are refused like an empty amount.
                        try {
                            amountValue = Integer.valueOf(amount);
                        } catch (NumberFormatException e) {
                            return;
                        }

                        // The minimum is 100, so "99" shows the toast and "100" goes through. A
                        // negative entry such as "-5" parses and is refused here as well.
                        if (amountValue < 100) {
                            Toast.makeText(getContext(), "Montant minimum autorisé: 100 F", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(getActivity(), MyCinetPayActivity.class);

                            intent.putExtra("donation", 1);
                            intent.putExtra("api_key", "YOUR_API_KEY");
                            intent.putExtra("site_id", "YOUR_SITE_ID");
                            intent.putExtra("notify_url", "https://payments.example/v2/cinetpay3.php");
                            // The id joins a UUID with its dashes removed (32 hex characters) to
                            // the current epoch milliseconds, so two taps a moment apart still get
                            // different ids.
                            intent.putExtra("transaction_id", UUID.randomUUID().toString().replace("-", "") + new Date().getTime());
                            // Passed as an int that has already been checked to be 100 or more.
                            intent.putExtra("amount", amountValue);
                            intent.putExtra("currency", "CFA");
                            intent.putExtra("description", "Don à " + donation.organization);
                            intent.putExtra("metadata", "");

                            startActivity(intent);
                        }
                    }
                }
            }
        });

        return view;
    }
}

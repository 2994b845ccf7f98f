/*
 * While loading, the dialog cannot be cancelled. It fetches a generated id and then a list of
 * subscription forms from a Retrofit API, and shows each form as a radio button. The two requests
 * are chained: getForms is sent only after generateId succeeds with response == 1. Every outcome
 * hides the progress bar and makes the dialog cancellable again. Radio button ids are indexes into
 * forms, which the subscribe click uses to find the choice. It then checks that the network or SIM
 * country is "ci" and that a stored FCM token is long enough, before handing the form and id to
 * the host's FormSelectionListener.
 */
package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.pharmacy.ui.PharmacyApi;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.Form;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseForm;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseGenerateId;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FormDialog extends AppCompatDialogFragment {

    public ProgressBar progressBar;
    public TextView errorView;
    public RadioGroup formGroup;
    public Button subscribeButton;

    /**
     * Built in onCreateView and shared by both chained requests.
     */
    public PharmacyApi api;
    public FormSelectionListener listener;

    /**
     * Null until getForms succeeds; indexes match the radio button ids.
     */
    public List<Form> forms;
    /**
     * Set from the generateId response before getForms is sent, and passed to the host on
     * subscribe.
     */
    public String generatedId;

    public interface FormSelectionListener {
        void onFormConfirmed(Dialog dialog, Form form, String generatedId);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host lacks the interface.
        if (context instanceof FormSelectionListener) {
            this.listener = (FormSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFormDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCancelable(false) is set here. Every end of the loading sequence, success or failure,
        // calls setCancelable(true).
        this.setCancelable(false);
    }

    @Override
    public final View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
        View view = layoutInflater.inflate(R.layout.fragment_dialog_form, null);
        this.formGroup = view.findViewById(R.id.forms);
        this.errorView = view.findViewById(R.id.error);
        this.subscribeButton = view.findViewById(R.id.subscribe);
        this.progressBar = view.findViewById(R.id.progressbar);

        // Connect and read timeouts are 3 minutes each, so a dead server can keep the dialog
        // loading and uncancellable for minutes.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MINUTES;
        httpClientBuilder.connectTimeout(3, unit);
        httpClientBuilder.readTimeout(3, unit);
        OkHttpClient httpClient = httpClientBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(getString(R.string.base_url));
        GsonConverterFactory factory = GsonConverterFactory.create();
        retrofitBuilder.addConverterFactory(factory);
        retrofitBuilder.client(httpClient);
        api = retrofitBuilder.build().create(PharmacyApi.class);

        // First of the two chained requests; both pass "v2" to the API.
        Call<ResponseGenerateId> generateIdCall = api.generateId("v2");
        generateIdCall.enqueue(new Callback<ResponseGenerateId>() {
            @Override
            public final void onFailure(Call<ResponseGenerateId> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                // Shows the raw exception message, for example from a timeout or an unreachable
                // host.
                errorView.setText(t.getMessage());
                errorView.setVisibility(View.VISIBLE);

                FormDialog.this.setCancelable(true);
            }

            @Override
            public final void onResponse(Call<ResponseGenerateId> call, Response<ResponseGenerateId> response) {
                if (!response.isSuccessful()) {
                    progressBar.setVisibility(View.GONE);
                    // Shows the HTTP status and reason, for example "500 Internal Server Error".
                    errorView.setText(response.code() + " " + response.message());
                    errorView.setVisibility(View.VISIBLE);

                    FormDialog.this.setCancelable(true);
                    return;
                }
                if (response.body() == null) {
                    progressBar.setVisibility(View.GONE);
                    errorView.setText(FormDialog.this.getString(R.string.unknown_error));
                    errorView.setVisibility(View.VISIBLE);

                    FormDialog.this.setCancelable(true);
                    return;
                }
                // An application-level status: an HTTP success whose body has response other than
                // 1 is still treated as an error.
                if (response.body().response != 1) {
                    progressBar.setVisibility(View.GONE);
                    errorView.setText(FormDialog.this.getString(R.string.unknown_error));
                    errorView.setVisibility(View.VISIBLE);

                    FormDialog.this.setCancelable(true);
                    return;
                }

                FormDialog.this.generatedId = response.body().id;

                // Sent only from here, so forms are loaded only once generatedId is stored.
                Call<ResponseForm> formsCall = FormDialog.this.api.getForms("v2");
                formsCall.enqueue(new Callback<ResponseForm>() {
                    @Override
                    public final void onFailure(Call<ResponseForm> call, Throwable t) {
                        progressBar.setVisibility(View.GONE);
                        errorView.setText(FormDialog.this.getString(R.string.unknown_error));
                        errorView.setVisibility(View.VISIBLE);

                        FormDialog.this.setCancelable(true);
                    }

                    @Override
                    public final void onResponse(Call<ResponseForm> call, Response<ResponseForm> response) {
                        // Hidden before the checks so every outcome clears it; unlike the first
                        // request, failures here leave errorView and the subscribe button hidden.
                        progressBar.setVisibility(View.GONE);
                        if (!response.isSuccessful()) {
                            FormDialog.this.setCancelable(true);
                            return;
                        }
                        if (response.body() == null) {
                            FormDialog.this.setCancelable(true);
                            return;
                        }
                        if (response.body().response != 1) {
                            FormDialog.this.setCancelable(true);
                            return;
                        }

                        // For three forms the buttons get ids 0, 1 and 2, so checking the second
                        // button gives id 1, which maps to forms.get(1).
                        int id = 0; // radio button ids are indexes into forms
                        FormDialog.this.forms = response.body().forms;
                        for (Form form: FormDialog.this.forms) {
                            RadioButton rb = new RadioButton(FormDialog.this.getContext());
                            rb.setId(id);
                            // A form named "Basic" with period_name "Mois" and tariff 1000 shows
                            // as "Basic - Mois / 1000 F"; %d requires tariff to be an integer
                            // type.
                            rb.setText(String.format("%s - %s / %d F", form.name, form.period_name, form.tariff));
                            rb.setTextSize(15);
                            rb.setPadding(0, 7, 0, 7);
                            FormDialog.this.formGroup.addView(rb);
                            id++;
                        }

                        // The button becomes visible only after the forms load; this code enables
                        // it in the check listener below.
                        FormDialog.this.subscribeButton.setVisibility(View.VISIBLE);
                        FormDialog.this.setCancelable(true);
                    }
                });
            }
        });

        formGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // Enabled by the first checked choice and never disabled again in this code.
                subscribeButton.setEnabled(true);
            }
        });

        subscribeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The checked id is the form's index, set when the buttons were built.
                int selectedId = formGroup.getCheckedRadioButtonId();
                Form selectedForm = forms.get(selectedId);

                // Allowed only when the network or the SIM country ISO code is "ci", ignoring
                // case; a null TelephonyManager leaves the feature blocked.
                TelephonyManager tm = (TelephonyManager) FormDialog.this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                boolean autorized = false;
                if (tm != null) {
                    String countryCodeNetwork = tm.getNetworkCountryIso();
                    String countryCodeSim = tm.getSimCountryIso();
                    if (countryCodeNetwork.equalsIgnoreCase("ci") || countryCodeSim.equalsIgnoreCase("ci")) {
                        autorized = true;
                    }
                }
                if (!autorized) {
                    Toast.makeText(FormDialog.this.getContext(), FormDialog.this.getString(R.string.not_authorized_feature),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FormDialog.this.getContext());
                // A missing token reads as the empty default "".
                String fcmToken = prefs.getString(FormDialog.this.getString(R.string.pref_key_fcm_token), "");
                // Any token shorter than 152 characters, including the empty default, blocks the
                // payment with a toast.
                if (fcmToken == null || fcmToken.isEmpty() || fcmToken.length() < 152) {
                    Toast.makeText(FormDialog.this.getContext(), "L'état de votre téléphone ne vous permet pas d'effectuer ce paiement",
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // listener is null after onDetach, so a click then does nothing.
                if (FormDialog.this.listener != null) {
                    // The host receives the dialog itself along with the form and id; this dialog
                    // does not dismiss itself here.
                    FormDialog.this.listener.onFormConfirmed(FormDialog.this.getDialog(), selectedForm, FormDialog.this.generatedId);
                }
            }
        });

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clears the host reference set in onAttach.
        this.listener = null;
    }

}

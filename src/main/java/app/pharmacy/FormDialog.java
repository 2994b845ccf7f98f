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

import app.pharmacy.ui.PharmacyApi;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.Form;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseForm;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseGenerateId;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Dialog that first obtains a generated id, then shows the subscription forms as radio buttons.
 * Confirming passes the chosen form and the id to the host, but only after the country and token
 * checks.
 */
public class FormDialog extends f.u_2 {

    public ProgressBar progressBar;
    public TextView errorView;
    public RadioGroup formGroup;
    public Button subscribeButton;

    public PharmacyApi api;
    public FormSelectionListener listener;

    public List<Form> forms;
    public String generatedId;

    public interface FormSelectionListener {
        void onFormConfirmed(Dialog dialog, Form form, String generatedId);
    }

    @Override
    public final void K(Context context) {
        super.K(context);
        // The host context must implement FormSelectionListener, otherwise a RuntimeException is
        // thrown here.
        if (context instanceof FormSelectionListener) {
            this.listener = (FormSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFormDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        // t0(false) is set here. Every end of the loading sequence, success or failure, calls
        // t0(true).
        this.t0(false);
    }

    @Override
    public final View M(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater i = LayoutInflater.from(this.q());
        View view = i.inflate(R.layout.fragment_dialog_form, null);
        this.formGroup = view.findViewById(R.id.forms);
        this.errorView = view.findViewById(R.id.error);
        this.subscribeButton = view.findViewById(R.id.subscribe);
        this.progressBar = view.findViewById(R.id.progressbar);

        // Each view creation builds its own HTTP client and api instance.
        q8.v_2.a_2 httpClientBuilder = new q8.v_2.a_2();
        TimeUnit unit = TimeUnit.MINUTES;
        httpClientBuilder.a();
        httpClientBuilder.b();
        q8.v_2 httpClient = new q8.v_2(httpClientBuilder);
        e9.c0_2.a_2 retrofitBuilder = new e9.c0_2.a_2();
        retrofitBuilder.a();
        f9.a_2 factory = f9.a_2.c();
        retrofitBuilder.d.add(factory);
        retrofitBuilder.b = httpClient;
        api = (PharmacyApi) retrofitBuilder.b().b();

        // Forms are requested only after generateId succeeds, so generatedId is always set before
        // any form can be shown or confirmed.
        e9.b_2<ResponseGenerateId> resGenerateId = api.generateId("v2");
        resGenerateId.B(new e9.d_2<ResponseGenerateId>() {
            @Override
            public final void a(e9.b_2<ResponseGenerateId> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                errorView.setText(t.getMessage());
                errorView.setVisibility(View.VISIBLE);

                FormDialog.this.t0(true);
            }

            @Override
            public final void b(e9.b_2<ResponseGenerateId> call, e9.a0_2<ResponseGenerateId> response) {
                if (!response.a()) {
                    progressBar.setVisibility(View.GONE);
                    // An unsuccessful reply shows text taken from the raw response. A missing body
                    // or a response other than 1 falls back to unknown_error.
                    errorView.setText(response.a.y + " " + response.a.x);
                    errorView.setVisibility(View.VISIBLE);

                    FormDialog.this.t0(true);
                    return;
                }
                if (response.b == null) {
                    progressBar.setVisibility(View.GONE);
                    errorView.setText(FormDialog.this.E(R.string.unknown_error));
                    errorView.setVisibility(View.VISIBLE);

                    FormDialog.this.t0(true);
                    return;
                }
                if (response.b.response != 1) {
                    progressBar.setVisibility(View.GONE);
                    errorView.setText(FormDialog.this.E(R.string.unknown_error));
                    errorView.setVisibility(View.VISIBLE);

                    FormDialog.this.t0(true);
                    return;
                }

                FormDialog.this.generatedId = response.b.id;

                e9.b_2<ResponseForm> resForms = FormDialog.this.api.getForms("v2");
                resForms.B(new e9.d_2<ResponseForm>() {
                    @Override
                    public final void a(e9.b_2<ResponseForm> call, Throwable t) {
                        progressBar.setVisibility(View.GONE);
                        errorView.setText(FormDialog.this.E(R.string.unknown_error));
                        errorView.setVisibility(View.VISIBLE);

                        FormDialog.this.t0(true);
                    }

                    @Override
                    public final void b(e9.b_2<ResponseForm> call, e9.a0_2<ResponseForm> response) {
                        // The progress bar is hidden before the checks so that every exit hides
                        // it. Failures in this step show no error text.
                        progressBar.setVisibility(View.GONE);
                        if (!response.a()) {
                            FormDialog.this.t0(true);
                            return;
                        }
                        if (response.b == null) {
                            FormDialog.this.t0(true);
                            return;
                        }
                        if (response.b.response != 1) {
                            FormDialog.this.t0(true);
                            return;
                        }

                        int id = 0; // radio button ids are indexes into forms
                        FormDialog.this.forms = response.b.forms;
                        for (Form form: FormDialog.this.forms) {
                            RadioButton rb = new RadioButton(FormDialog.this.q());
                            rb.setId(id);
                            // Shows name, period name and tariff. A form "A" with period "Mois"
                            // and tariff 5000 reads "A - Mois / 5000 F".
                            rb.setText(String.format("%s - %s / %d F", form.name, form.period_name, form.tariff));
                            rb.setTextSize(15);
                            rb.setPadding(0, 7, 0, 7);
                            FormDialog.this.formGroup.addView(rb);
                            id++;
                        }

                        // The subscribe button becomes visible only once the forms have loaded.
                        FormDialog.this.subscribeButton.setVisibility(View.VISIBLE);
                        FormDialog.this.t0(true);
                    }
                });
            }
        });

        formGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change of checked button enables subscribing.
                subscribeButton.setEnabled(true);
            }
        });

        subscribeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int selectedId = formGroup.getCheckedRadioButtonId();
                // The checked button's id equals the form's index in forms, because the ids were
                // assigned from 0 in list order.
                Form selectedForm = forms.get(selectedId);

                TelephonyManager tm = (TelephonyManager) FormDialog.this.n().getSystemService(Context.TELEPHONY_SERVICE);
                boolean autorized = false;
                // Access is granted when either the network or the SIM country ISO code equals
                // "ci", ignoring case. Without a TelephonyManager the request is refused.
                if (tm != null) {
                    String countryCodeNetwork = tm.getNetworkCountryIso();
                    String countryCodeSim = tm.getSimCountryIso();
                    if (countryCodeNetwork.equalsIgnoreCase("ci") || countryCodeSim.equalsIgnoreCase("ci")) {
                        autorized = true;
                    }
                }
                if (!autorized) {
                    Toast.makeText(FormDialog.this.q(), FormDialog.this.E(R.string.not_authorized_feature),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FormDialog.this.q());
                String fcmToken = prefs.getString(FormDialog.this.E(R.string.pref_key_fcm_token), "");
                // A stored token is required and it must be at least 152 characters long. A
                // missing or shorter token stops the request with a toast.
                if (fcmToken == null || fcmToken.isEmpty() || fcmToken.length() < 152) {
                    Toast.makeText(FormDialog.this.q(), "L'état de votre téléphone ne vous permet pas d'effectuer ce paiement",
                            Toast.LENGTH_LONG).show();

                    return;
                }

                if (FormDialog.this.listener != null) {
                    // The host receives the chosen form together with the id returned by
                    // generateId.
                    FormDialog.this.listener.onFormConfirmed(FormDialog.this.y0, selectedForm, FormDialog.this.generatedId);
                }
            }
        });

        return view;
    }

    @Override
    public final void P() {
        super.P();
        // Clears the host reference set in K.
        this.listener = null;
    }

}

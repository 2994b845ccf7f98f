/*
 * Shows a dialog that can't be cancelled, where the user types a two-part activation code and
 * submits it to the pharmacy server. onCreateView binds the views and wires focus moves, the close
 * button and submission. Both the subscribe button and the keyboard send action end in
 * submitActivationCode. That method reads the stored messaging token and email from default shared
 * preferences and queues a Retrofit call. SubscriptionResponseCallback receives the reply, hides
 * the progress bar and re-enables the button that submission disabled. The hosting context must
 * implement OnActivationCodeListener, which is told when a subscription succeeds.
 */
package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.telnolin.cinetcore.pharmacy.ci.R;

import app.pharmacy.ui.PharmacyApi;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ActivationCodeDialogFragment extends AppCompatDialogFragment {

    /**
     * Set in onAttach; SubscriptionResponseCallback checks it for null before reporting success,
     * because the reply can arrive after onDetach.
     */
    public OnActivationCodeListener listener;

    /**
     * These view references are filled in onCreateView and are read and changed by
     * submitActivationCode and SubscriptionResponseCallback, so neither may run before the view
     * exists.
     */
    public ImageButton closeButton;
    public EditText code1Field;
    public EditText code2Field;
    public TextView errorText;
    public Button subscribeButton;
    public ProgressBar progressBar;

    /**
     * Rebuilt on every submission in submitActivationCode.
     */
    public PharmacyApi apiService;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the context implements OnActivationCodeListener, so listener is non-null
        // from here until onDetach clears it.
        if (context instanceof OnActivationCodeListener) {
            listener = (OnActivationCodeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnActivationCodeDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not dismiss the dialog; the close button's dismiss
        // call is the way out.
        setCancelable(false);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater ltInflater = LayoutInflater.from(getContext());
        // Inflated with no parent, using the fragment context's inflater rather than the passed
        // inflater and container.
        View view = ltInflater.inflate(R.layout.fragment_dialog_activation_code, null);
        errorText = view.findViewById(R.id.error);
        subscribeButton = view.findViewById(R.id.subscribe);
        progressBar = view.findViewById(R.id.progressbar);
        code1Field = view.findViewById(R.id.code1);
        code2Field = view.findViewById(R.id.code2);
        closeButton = view.findViewById(R.id.close);

        code1Field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // The keyboard's next action moves focus to the second half of the code.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    code2Field.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        code2Field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // The send action submits straight away; the empty-field and five-digit checks
                // below run only for the subscribe button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitActivationCode(ActivationCodeDialogFragment.this);
                    handled = true;
                }
                return handled;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        code1Field.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the first half reaches five characters, for example on the fifth digit of
                // 12345, focus jumps to the second half.
                if (code1Field.getText().toString().length() == 5) {
                    code2Field.requestFocus();
                }
            }
        });

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code1 = code1Field.getText().toString();
                String code2 = code2Field.getText().toString();

                // If either half is empty, a toast is shown and nothing is sent.
                if (code1.isEmpty() || code2.isEmpty()) {
                    Toast.makeText(
                            getContext(),
                            "Veuillez saisir votre code d'activation",
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    String code1Regexp = "[0-9]{5}";
                    String code2Regexp = "[0-9]{5}";

                    // find() succeeds when five consecutive digits occur in the text; both halves
                    // must pass before anything is submitted.
                    if (
                            !Pattern.compile(code1Regexp).matcher(code1).find() ||
                                    !Pattern.compile(code2Regexp).matcher(code2).find()
                    ) {

                        Toast.makeText(
                                getContext(),
                                "Code invalide!",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        submitActivationCode(ActivationCodeDialogFragment.this);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so that a reply arriving late does not call into a detached host.
        listener = null;
    }

    /**
     * Static and given the fragment explicitly, so it can be called from the listeners above; it
     * relies on the view fields bound in onCreateView.
     */
    public static void submitActivationCode(final ActivationCodeDialogFragment fragment) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        String token = preferences.getString(fragment.getString(R.string.pref_key_fcm_token), "");

        // A token that is missing, empty or shorter than 152 characters shows a toast and stops
        // before any network work or UI change.
        if (token == null || token.isEmpty() || token.length() < 152) {
            Toast.makeText(
                    fragment.getContext(),
                    "L'état de votre téléphone ne vous permet pas d'effectuer cette opération.",
                    Toast.LENGTH_LONG
            ).show();
        } else {
            // Showing the progress bar and disabling the button blocks a second submission;
            // SubscriptionResponseCallback hides the bar and re-enables the button on every
            // outcome.
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.subscribeButton.setEnabled(false);

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.MINUTES;
            // Read and write timeouts are three minutes each.
            clientBuilder.readTimeout(3, unit);
            clientBuilder.writeTimeout(3, unit);
            OkHttpClient client = clientBuilder.build();

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(fragment.getString(R.string.base_url));

            GsonConverterFactory adapterFactory = GsonConverterFactory.create();
            builder.addConverterFactory(adapterFactory);
            builder.client(client);

            fragment.apiService = builder.build().create(PharmacyApi.class);

            // The halves are joined with a hyphen, for example 12345 and 67890 become 12345-67890.
            String code = fragment.code1Field.getText().toString() +"-"+
                    fragment.code2Field.getText().toString();

            // The email falls back to an empty string when none is stored.
            String email = preferences.getString(fragment.getString(R.string.pref_key_email), "");

            // enqueue runs the request off the main thread; on Android, Retrofit delivers the
            // callback back on the main thread, where it touches the fragment's views.
            fragment.apiService
                    .checkActivationCode("v2", token, email, code)
                    .enqueue(new SubscriptionResponseCallback(fragment, preferences));
        }
    }

    /**
     * Implemented by the host; it receives the dialog and the expiration date string returned by
     * the server.
     */
    public interface OnActivationCodeListener {
        void onActivationCodeSubscribed(Dialog dialog, String expirationDate);
    }
}

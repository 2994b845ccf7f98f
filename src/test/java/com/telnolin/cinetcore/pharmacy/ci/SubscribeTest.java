/*
 * Walks the subscribe item of the home screen's drawer through the payment method dialog, the plan
 * form, the payment activity and its JavaScript result, and also covers the activation code path
 * and the refusal outside CI. home sets the SIM country, stores the user's e-mail and messaging
 * token and opens the item. choose, dialog and started then step through the fragments and the
 * activities they start. The test server decides whether a paid result is believed: only an e-mail
 * marked with markPaid gets the subscription and expiry written to shared preferences.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.context;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.prefs;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cinetpay.androidsdk.CinetPayWebAppInterface;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.pharmacy.ActivationCodeDialogFragment;
import app.pharmacy.FormDialog;

/** Job 13: subscribing from the drawer, up to the payment screen and its result; the purchase check holds. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    /**
     * The server is told that PAID has paid and is never told so for UNPAID.
     */
    private static final String PAID = "paid@mail.example", UNPAID = "unpaid@mail.example";
    /**
     * The expiry the server returns for a paid user, which must land unchanged in preferences.
     */
    private static final String EXPIRY = "2099-12-31 23:59:59";

    @Before
    public void setUp() {
        TestSupport.server();
    }

    /** Stores the e-mail and the messaging token as the app does (account picker result, SaveTokenListener). */
    private static void storeUser(String email) {
        // commit writes synchronously, so the activity started next already sees both values.
        prefs().edit().putString(context().getString(R.string.pref_key_email), email)
                .putString(context().getString(R.string.pref_key_fcm_token), FirebaseMessaging.getInstance().getToken().getResult())
                .commit();
    }

    /** Starts the home screen in CI (or not) for a user whose token and e-mail are stored as the app stores them. */
    private static MainActivity home(String email, boolean inCi) {
        TestSupport.startWorkManager();
        // The SIM country ci is what lets the subscribe item go on. Without it the item only shows
        // a toast, as the last test checks.
        if (inCi) shadowOf(context().getSystemService(TelephonyManager.class)).setSimCountryIso("ci");
        storeUser(email);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Invokes the drawer item as a tap would. Idling the main looper then lets the dialog
        // fragment it shows be added.
        drawer.getMenu().performIdentifierAction(R.id.nav_subscribe, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks a payment method in the payment method dialog and goes on. */
    private static void choose(MainActivity activity, int method) {
        AlertDialog dialog = (AlertDialog) dialog(activity, "PaymentMethodDialogFragment").getDialog();
        ListView list = dialog.getListView();
        // The child, position and id all use the method index. Index 0 leads on to the plan form
        // and index 1 to the activation code dialog.
        list.performItemClick(list.getChildAt(method), method, method);
        // The positive button confirms the choice, and idling lets the next dialog fragment
        // appear.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The next started activity of class {@code next}, passing over the others started before it. */
    private static Intent started(FragmentActivity activity, Class<?> next) {
        Intent intent;
        // Each getNextStartedActivity call consumes one intent, and intents without a component
        // are passed over. assertNotNull ends the loop with a failure once the queue is empty,
        // rather than looping forever.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
            assertNotNull(intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(next.getName()));
        return intent;
    }

    private static CinetPayWebAppInterface paymentPage(MyCinetPayActivity payment) {
        // The web view is the first child of the content view, and the object registered under the
        // JavaScript name Android is what the page would call.
        WebView page = (WebView) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0);
        return (CinetPayWebAppInterface) shadowOf(page).getJavascriptInterface("Android");
    }

    private static void assertNotSubscribed() {
        assertFalse(prefs().getBoolean(context().getString(R.string.pref_key_subscribed), false));
        // Nothing stored means the subscribed flag is false or absent and the expiration date is
        // empty or absent.
        assertEquals("", prefs().getString(context().getString(R.string.pref_key_expiration_date), ""));
    }

    @Test
    public void subscribeListsPlansStartsPaymentAndAPaidResultStoresTheSubscription() {
        MainActivity home = home(PAID, true);
        choose(home, 0);
        FormDialog plans = (FormDialog) dialog(home, "FormDialogFragment");
        // The plans come from the server, so the radio group is polled until both plan buttons are
        // there.
        waitFor(() -> plans.formGroup.getChildCount() == 2);
        assertEquals("Mensuel - Mois / 500 F", ((RadioButton) plans.formGroup.getChildAt(0)).getText().toString());
        assertEquals("Annuel - An / 5000 F", ((RadioButton) plans.formGroup.getChildAt(1)).getText().toString());

        // Picking the second, yearly plan sets the amount extra to 5000 and the transaction id to
        // the id the form generated.
        plans.formGroup.getChildAt(1).performClick();
        plans.subscribeButton.performClick();
        Intent pay = started(home, MyCinetPayActivity.class);
        assertEquals(5000, pay.getIntExtra("amount", 0));
        assertNotNull(plans.generatedId);
        assertEquals(plans.generatedId, pay.getStringExtra("transaction_id"));

        // Only the test marks the user paid, then reports the page's paid result.
        MyCinetPayActivity payment = Robolectric.buildActivity(MyCinetPayActivity.class, pay).setup().get();
        // The page result alone does not subscribe: the handler checks with the server, which
        // answers paid only for an e-mail marked here.
        TestSupport.server().markPaid(PAID, EXPIRY);
        paymentPage(payment).onResponse("{\"cpm_result\":\"00\"}");
        // Waiting for the reload dialog lets the server check finish before the preferences are
        // read.
        waitFor(() -> dialog(payment, "ReloadAppDialogFragment") != null);
        assertTrue(prefs().getBoolean(context().getString(R.string.pref_key_subscribed), false));
        assertEquals(EXPIRY, prefs().getString(context().getString(R.string.pref_key_expiration_date), ""));

        ((AlertDialog) dialog(payment, "ReloadAppDialogFragment").getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming reload restarts the app at SplashActivity, and started fails the test if no
        // such intent was queued.
        started(payment, SplashActivity.class);
    }

    @Test
    public void anUnpaidResultOrAnUnmarkedUserStoresNothing() {
        storeUser(PAID);
        TestSupport.server().markPaid(PAID, EXPIRY);
        // The payment activity is started directly with a minimal intent (transaction id 1, amount
        // 500), skipping the dialogs.
        Intent pay = new Intent(context(), MyCinetPayActivity.class).putExtra("transaction_id", "1").putExtra("amount", 500);
        MyCinetPayActivity payment = Robolectric.buildActivity(MyCinetPayActivity.class, pay).setup().get();

        // A cpm_result other than 00 is not a paid result, so nothing is written, not even the
        // subscribed key.
        paymentPage(payment).onResponse("{\"cpm_result\":\"600\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains(context().getString(R.string.pref_key_subscribed)));

        // The stored e-mail is switched to UNPAID while PAID stays marked, so the check is made
        // for the current user, who has not paid.
        storeUser(UNPAID);
        paymentPage(payment).onResponse("{\"cpm_result\":\"00\"}");
        // Here the subscribed key does get written, with a false value, and that is what the wait
        // detects before the values are checked.
        waitFor(() -> prefs().contains(context().getString(R.string.pref_key_subscribed)));
        assertNotSubscribed();
        assertNull(dialog(payment, "ReloadAppDialogFragment"));
    }

    @Test
    public void anActivationCodeIsRefusedAndNothingIsStored() {
        MainActivity home = home(UNPAID, true);
        choose(home, 1);
        ActivationCodeDialogFragment code = (ActivationCodeDialogFragment) dialog(home, "ActivationCodeDialog");
        // Codes the server does not know are refused with the invalid-code message, and the button
        // is enabled again for another try.
        code.code1Field.setText("12345");
        code.code2Field.setText("67890");
        code.subscribeButton.performClick();

        waitFor(() -> code.errorText.getVisibility() == View.VISIBLE);
        assertEquals("Code d'activation invalide.", code.errorText.getText().toString());
        assertTrue(code.subscribeButton.isEnabled());
        assertNotSubscribed();
        assertNull(dialog(home, "ReloadAppDialogFragment"));
    }

    @Test
    public void outsideCiTheSubscribeItemShowsTheToast() {
        // No SIM country is set, so the item shows not_authorized_feature as a toast and no
        // payment dialog is added.
        MainActivity home = home(UNPAID, false);
        assertEquals(home.getString(R.string.not_authorized_feature), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(home, "PaymentMethodDialogFragment"));
    }
}

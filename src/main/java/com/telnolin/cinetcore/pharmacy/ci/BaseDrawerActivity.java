/*
 * Hosts the app's drawer navigation, with one content frame whose fragment is swapped when a
 * drawer item, a list entry or a dialog callback asks for a new screen. Screen changes go through
 * selectMenuItem, showTownshipPharmacy, showPharmacyDetailsFragment or the donation and
 * health-info callbacks. These set the toolbar text along with the title, subtitle and
 * currentFragmentTag fields. Those fields, plus previousFragmentTag and previousFragmentUri, are
 * saved across recreation and drive onBackPressed, which maps a detail screen back to the list it
 * came from. A subscription flag in default shared preferences gates several items, and
 * subscribing runs from a payment-method dialog through the form dialog to startPayment.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import utils.DateRangeChecker;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.pharmacy.ActivationCodeDialogFragment;
import app.pharmacy.AroundFragment;
import app.pharmacy.CouponFragment;
import app.pharmacy.DonationDetailsFragment;
import app.pharmacy.DonationFragment;
import app.pharmacy.DownloadOptionsDialogFragment;
import app.pharmacy.DrugChoiceDialog;
import app.pharmacy.DrugListFragment;
import app.pharmacy.DrugsUpdateFragment;
import app.pharmacy.FormDialog;
import app.pharmacy.HealthInfoFragment;
import app.pharmacy.HealthInfosFragment;
import app.pharmacy.PaymentMethodDialogFragment;
import app.pharmacy.PharmaciesUpdateFragment;
import app.pharmacy.PharmacyDetailsFragment;
import app.pharmacy.PharmacyListFragment;
import app.pharmacy.PhoneDialogFragment;
import app.pharmacy.SearchPharmacyFragment;
import app.pharmacy.SubscriptionSuccessDialogFragment;
import app.pharmacy.TownshipFragment;
import app.pharmacy.UpdateFragment;
import app.pharmacy.ui.FormSubmitListener;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Donation;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;
import com.telnolin.cinetcore.pharmacy.ci.models.Form;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The listener interfaces implemented here let hosted fragments and dialogs hand their events to
 * this activity; most handlers below open a dialog, start another activity or replace the content
 * frame.
 */
public class BaseDrawerActivity
        extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        TownshipFragment.TownshipSelectionListener,
        PharmacyListFragment.PharmacySelectionListener,
        PharmacyDetailsFragment.PharmacyDetailsListener,
        PhoneDialogFragment.PhoneNumberSelectionListener,
        AroundFragment.AroundListener,
        DrugListFragment.DrugSelectionListener,
        DrugChoiceDialog.DrugChoiceListener,
        CouponFragment.CouponSelectionListener,
        DonationFragment.DonationSelectionListener,
        HealthInfosFragment.OnHealthInfosFragmentInteractionListener,
        SubscriptionSuccessDialogFragment.OnReloadAppListener,
        FormDialog.FormSelectionListener,
        SearchPharmacyFragment.OnSearchPharmacyListener,
        SearchPharmacyFragment.OnCallListener,
        ActivationCodeDialogFragment.OnActivationCodeListener,
        PaymentMethodDialogFragment.OnPaymentMethodDialogFragmentInteractionListener {

    /**
     * Means "no menu item". It is the default for the "menu" intent extra, where it selects
     * nothing, and the unset value of selectedMenuItemId, which onSaveInstanceState then skips.
     */
    public static final int DEFAULT_MENU = 0;

    /**
     * Cached subscription flag, read from preferences in onCreate and re-read by the coupon, drug
     * and nearby cases of selectMenuItem; the nav_subscribe case uses whatever value was read
     * last.
     */
    public boolean subscribed;
    /**
     * Id of the drawer item whose screen is showing. It is set only when a case actually chooses a
     * fragment, so items that just open a dialog or another app leave it unchanged.
     */
    public int selectedMenuItemId;
    /**
     * Menu id taken from the launching intent's "menu" extra, read only on the first creation.
     */
    public int initialMenu;
    /**
     * Toolbar title and subtitle are mirrored in fields so onSaveInstanceState can store them and
     * onCreate can reapply them after recreation.
     */
    public String title;
    public String subtitle;
    // Tag du Fragment en cours d'affichage
    public String currentFragmentTag;
    // Tag du Fragment précédent (pour le bouton Back)
    public String previousFragmentTag;
    /**
     * Township list Uri last shown by showTownshipPharmacy, kept so Back from pharmacy details can
     * rebuild that same list.
     */
    public Uri previousFragmentUri;
    public Toolbar toolbar;
    /**
     * Default shared preferences, assigned in onCreate before the first selectMenuItem call
     * because the on-call case reads from it.
     */
    public SharedPreferences preferences;
    public NavigationView navigationView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Portrait is requested before super.onCreate and before the layout is inflated.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_drawer);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle wires the toolbar's navigation button to open and close the drawer; syncState
        // draws the indicator matching the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        /*
        Instantiate Navigation Drawer and set it to the listener
        */

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        /*
        Hide subscribe item if user isn't in Ivory Coast
         */

        if (!isInIvoryCoast()) {
            // Outside the country check the subscribe item is hidden, though the code below still
            // retitles it; the new title stays invisible while the item is hidden.
            navigationView.getMenu().findItem(R.id.nav_subscribe).setVisible(false);
        }

        /*
          Default global shared preferences
         */

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        subscribed = preferences.getBoolean(getString(R.string.pref_key_subscribed), false);

        /*
         Show subscribed user email
         */

        String email = preferences.getString(getString(R.string.pref_key_email), "");
        // With no stored email (the empty default), the header keeps the text from its layout.
        if (!email.isEmpty()) {
            TextView textView = navigationView.getHeaderView(0).findViewById(R.id.nav_header_body1);
            textView.setText(email);
        }

        /*
         Show the user subscription status
         */

        TextView textView = navigationView.getHeaderView(0).findViewById(R.id.nav_header_textView);
        // Unsubscribed users get the prompt text. Subscribed users get the resubscribe label and,
        // when an expiration date is stored, that date and time formatted for the device.
        if (!subscribed) {
            textView.setText("Vous n'\u00eates pas encore abonn\u00e9");
            navigationView.getMenu().findItem(R.id.nav_subscribe).setTitle("S'abonner maintenant");
        } else {
            navigationView.getMenu().findItem(R.id.nav_subscribe).setTitle("Se r\u00e9abonner");
            String expirationDate = preferences.getString(getString(R.string.pref_key_expiration_date), "");
            if (!expirationDate.isEmpty()) {
                // The stored value must follow "yyyy-MM-dd H:m:s" and is parsed in the device's
                // default time zone; the single H, m and s also accept one-digit values. A value
                // that fails to parse only prints a stack trace and leaves the layout's header
                // text.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");
                try {
                    Date date = simpleDateFormat.parse(expirationDate);
                    long time = date.getTime();
                    String formattedDate = DateUtils.formatDateTime(this, time,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                    String label = "Votre abonnement expire le " + formattedDate;
                    textView.setText(label);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // A fresh start picks the first screen: the intent's "menu" extra when extras exist,
        // otherwise the on-call screen. A missing key or a value of 0 selects nothing. After
        // recreation this block is skipped, because the fragment manager restores the shown
        // fragment itself.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                initialMenu = getIntent().getExtras().getInt("menu", DEFAULT_MENU);
                if (initialMenu != DEFAULT_MENU)
                    selectMenuItem(navigationView.getMenu().findItem(initialMenu));
            } else {
                selectMenuItem(navigationView.getMenu().findItem(R.id.nav_oncall));
            }
        }

        // Restores the navigation state written by onSaveInstanceState. Each key is checked first
        // because current_menu_item is written only once an item has opened a screen.
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains("current_menu_item")) {
                selectedMenuItemId = savedInstanceState.getInt("current_menu_item");
                MenuItem item = navigationView.getMenu().findItem(selectedMenuItemId);
                item.setChecked(true);
            }

            if (savedInstanceState.keySet().contains("current_title")) {
                title = savedInstanceState.getString("current_title");
                setTitle(title);
            }

            if (savedInstanceState.keySet().contains("current_subtitle")) {
                subtitle = savedInstanceState.getString("current_subtitle");
                toolbar.setSubtitle(subtitle);
            }

            if (savedInstanceState.keySet().contains("current_fragment_tag")) {
                currentFragmentTag = savedInstanceState.getString("current_fragment_tag");
            }

            if (savedInstanceState.keySet().contains("previous_fragment_tag")) {
                previousFragmentTag = savedInstanceState.getString("previous_fragment_tag");
            }

            if (savedInstanceState.keySet().contains("previous_fragment_uri")) {
                previousFragmentUri = savedInstanceState.getParcelable("previous_fragment_uri");
            }

        }

    }

    @Override
    public final void onBackPressed() {

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        // An open drawer consumes Back first. Detail screens then return to their list by
        // reselecting the matching drawer item, so that item's own checks run again.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if ("DetailsDonationFragment".equals(currentFragmentTag)) {
            selectMenuItem(navigationView.getMenu().findItem(R.id.nav_donation));
        } else if ("DetailsHealthInfosFragment".equals(currentFragmentTag)) {
            selectMenuItem(navigationView.getMenu().findItem(R.id.nav_infos));
        } else if ("PharmacyFragment".equals(currentFragmentTag)) {
            // The township pharmacy list goes back to the on-call township chooser through
            // selectMenuItem. If the on-call data is stale, that call may show the update dialog
            // instead.
            selectMenuItem(navigationView.getMenu().findItem(R.id.nav_oncall));
        } else if ("DetailsPharmacyFragment".equals(currentFragmentTag)) {
            // Pharmacy details return to the screen recorded in previousFragmentTag by whichever
            // callback opened them; every other case falls to the default Back behaviour.
            if (previousFragmentTag.equals("SearchPharmacyFragment")) {
                selectMenuItem(navigationView.getMenu().findItem(R.id.nav_search));
            } else if (previousFragmentTag.equals("CouponFragment")) {
                selectMenuItem(navigationView.getMenu().findItem(R.id.nav_coupon));
            } else if (previousFragmentTag.equals("AroundFragment")) {
                selectMenuItem(navigationView.getMenu().findItem(R.id.nav_near));
            } else if (previousFragmentTag.equals("PharmacyFragment") && previousFragmentUri != null) {
                // showTownshipPharmacy sets currentFragmentTag back to "PharmacyFragment", so a
                // second Back then goes to the on-call chooser.
                showTownshipPharmacy(previousFragmentUri);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate. current_menu_item is written only
        // once an item opened a screen: onCreate checks the item it names, and there is no item 0.
        if (selectedMenuItemId != DEFAULT_MENU) outState.putInt("current_menu_item", selectedMenuItemId);
        // A null title or tag is still written under its key, so onCreate finds the key and
        // restores null.
        outState.putString("current_title", title);
        outState.putString("current_subtitle", subtitle);
        outState.putString("current_fragment_tag", currentFragmentTag);
        outState.putString("previous_fragment_tag", previousFragmentTag);
        outState.putParcelable("previous_fragment_uri", previousFragmentUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Drawer taps use the same selectMenuItem path as the intent extra and Back navigation.
        selectMenuItem(item);
        // selectMenuItem checks the item itself, and only when it opened a screen.
        return false;
    }

    @Override
    public final void onTownshipSelected(Uri uri) {
        // A township picked from the on-call chooser opens that township's pharmacy list.
        showTownshipPharmacy(uri);
    }

    // The search screen never reports its township through this; nothing is done with it.
    @Override
    public final void onTownshipSelected(String query) {
    }

    @Override
    public final void onPharmacySelected(Uri uri) {
        // Each details opener records its origin before opening details, because onBackPressed
        // reads previousFragmentTag to decide where Back goes.
        previousFragmentTag = "SearchPharmacyFragment";
        showPharmacyDetailsFragment(uri);
    }

    @Override
    public final void onTownshipPharmacySelected(Uri uri) {
        previousFragmentTag = "PharmacyFragment";
        showPharmacyDetailsFragment(uri);
    }

    @Override
    public final void onLinkOpened(Uri uri) {
        previousFragmentTag = "AroundFragment";
        showPharmacyDetailsFragment(uri);
    }

    @Override
    public final void onTitleChanged(String subtitle) {
        // The field is kept in step with the toolbar so a subtitle set by a fragment survives
        // recreation.
        toolbar.setSubtitle(subtitle);
        this.subtitle = subtitle;
    }

    @Override
    public final void onPhoneClick(String phone) {
        // The number travels to the dialog as its "phone" argument, under the fragment tag
        // "PhoneDialogFragment".
        PhoneDialogFragment phoneDialogFragment = new PhoneDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("phone", phone);
        phoneDialogFragment.setArguments(arguments);
        phoneDialogFragment.show(getSupportFragmentManager(), "PhoneDialogFragment");
    }

    @Override
    public final void onCall(String phone) {
        // Opens the same phone dialog as onPhoneClick, for calls requested from the search screen.
        PhoneDialogFragment phoneDialogFragment = new PhoneDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("phone", phone);
        phoneDialogFragment.setArguments(arguments);
        phoneDialogFragment.show(getSupportFragmentManager(), "PhoneDialogFragment");
    }

    @Override
    public final void onPhoneNumberSelected(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        // Only start the dialer app if there exists a component to handle the Intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public final void onDrugSelected(Drug drug) {
        DrugChoiceDialog dialog = new DrugChoiceDialog();
        Bundle bundle = new Bundle();
        // The chosen drug reaches the dialog as a parcelable "drug" argument.
        bundle.putParcelable("drug", drug);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "DrugDialogFragment");
    }

    @Override
    public final void onDrugChosen(Drug drug, int which) {
        // Only choice 0 does anything: it shares the drug name and its price formatted as a whole
        // number with the default locale's grouping, so a price of 1500 gives "1,500" under an
        // English locale. Other choice indexes are ignored.
        if (which == 0) {
            // Create the text string message
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String message = drug.name + " - " + NumberFormat.getIntegerInstance().format(drug.price) + " F CFA \n\n Envoyé avec l'application Android Pharmacy CI";
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sendIntent, "Envoyer un message via:"));
        }
    }

    @Override
    public final void onCouponSelected(Uri uri) {
        previousFragmentTag = "CouponFragment";
        showPharmacyDetailsFragment(uri);
    }

    @Override
    public final void onDonationSelected(Donation donation) {
        // Donation and health-info details replace the frame without changing the drawer check or
        // the toolbar text. Their tags make Back reselect the matching drawer item.
        currentFragmentTag = "DetailsDonationFragment";
        Fragment donationDetailsFragment = new DonationDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("donation", donation);
        donationDetailsFragment.setArguments(arguments);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, donationDetailsFragment);
        fragmentTransaction.commit();
    }

    @Override
    public final void onInfoSelected(Uri infoUri) {
        // A null Uri leaves the current screen and the tags unchanged.
        if (infoUri != null) {
            // Tag du Fragment en cours d'affichage
            currentFragmentTag = "DetailsHealthInfosFragment";
            Fragment healthInfoFragment = new HealthInfoFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("uri", infoUri);
            healthInfoFragment.setArguments(arguments);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, healthInfoFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public final void onReloadRequested() {
        // Starts SplashActivity on top of this activity without finishing it.
        startActivity(new Intent(this, SplashActivity.class));
    }

    @Override
    public final void onSubscribeClick() {
        FormDialog formDialog = new FormDialog();
        formDialog.show(getSupportFragmentManager(), "FormDialogFragment");
    }

    @Override
    public final void onFormConfirmed(Dialog dialog, Form form, String transactionId) {
        // Dismiss the current Dialog box
        dialog.cancel();
        // Get user email and fcmToken
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Email falls back to an empty string when none is stored.
        String email = defaultPreferences.getString(getString(R.string.pref_key_email), "");
        String fcmToken = defaultPreferences.getString(getString(R.string.pref_key_fcm_token), "");

        // A cached FCM token lets payment start at once. Otherwise the token is fetched
        // asynchronously, and FormSubmitListener receives the form, email and transaction id to
        // continue once the result arrives.
        if (!TextUtils.isEmpty(fcmToken)) {
            startPayment(form, fcmToken, email, transactionId);
        } else {
            // Get the FCM token from Firebase Messaging
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new FormSubmitListener(this, form, email, transactionId));
        }
    }

    /**
     * Shows the subscription entry dialog; callers choose the title and message for subscribed or
     * not-yet-subscribed users.
     */
    public final void showPaymentMethodDialog(String title, String message) {

        PaymentMethodDialogFragment paymentMethodDialogFragment = PaymentMethodDialogFragment.newInstance(title, message);
        paymentMethodDialogFragment.show(getSupportFragmentManager(), "PaymentMethodDialogFragment");

    }

    @Override
    public final void onPaymentMethodSelected(int paymentMethod) {
        // Method 1 opens activation-code entry. Every other value opens the plan form, the same
        // dialog onSubscribeClick shows.
        if (paymentMethod == 1) {
            ActivationCodeDialogFragment activationCodeDialogFragment = new ActivationCodeDialogFragment();
            activationCodeDialogFragment.show(getSupportFragmentManager(), "ActivationCodeDialog");
        } else {
            FormDialog formDialog = new FormDialog();
            formDialog.show(getSupportFragmentManager(), "FormDialogFragment");
        }
    }

    @Override
    public final void onActivationCodeSubscribed(Dialog dialog, String expirationDate) {
        // The code dialog is dismissed before the success dialog, tagged
        // "ReloadAppDialogFragment", shows the new expiration date.
        dialog.dismiss();
        SubscriptionSuccessDialogFragment.newInstance(expirationDate).show(getSupportFragmentManager(), "ReloadAppDialogFragment");
    }

    /**
     * Select the different menu items to display the requested function.
     *
     * @param item MenuItem
     */
    public final void selectMenuItem(MenuItem item) {
        // Pick the fragment to show based on the selected item
        int id = item.getItemId();
        // Cases that switch screens set fragmentClass together with the toolbar text, title,
        // subtitle, selectedMenuItemId and currentFragmentTag. Cases that show a dialog, a toast
        // or another app leave fragmentClass null, so the frame and the drawer checks stay as they
        // were.
        Fragment fragment = null;
        Class fragmentClass = null;

        switch (id) {
            case R.id.nav_oncall:
                // Check whether the on call pharmacies data has been fetched for the current period
                String period = preferences.getString(getString(R.string.pref_key_period), "");
                int onCallFetched = preferences.getInt(getString(R.string.pref_key_pharmacies_on_call_fetched), 0);

                // Get the beginning and end date
                String beginning = preferences.getString(getString(R.string.pref_key_begin), "");
                String end = preferences.getString(getString(R.string.pref_key_end), "");

                // Check if the current date in inside the range
                boolean isNotInsideRange = !DateRangeChecker.isInRange(new Date(), beginning, end);

                // The on-call list opens only when three things hold: a period label is stored,
                // the fetched flag is non-zero, and today falls inside the stored beginning–end
                // range according to DateRangeChecker. If any of them fails, the update dialog is
                // shown instead.
                if (period.isEmpty() || onCallFetched == 0 || isNotInsideRange) {
                    new PharmaciesUpdateFragment().show(getSupportFragmentManager(), "UpdateOnCallFragment");
                } else {
                    fragmentClass = TownshipFragment.class;
                    setTitle("Pharmacies de garde");
                    // The stored period text also serves as the toolbar subtitle.
                    toolbar.setSubtitle(period);
                    title = "Pharmacies de garde";
                    subtitle = period;
                    selectedMenuItemId = id;
                    // Tag du Fragment en cours d'affichage
                    currentFragmentTag = "TownshipFragment";
                }
                break;
            case R.id.nav_coupon:
                // Subscription is re-read here so a subscription saved after onCreate takes effect
                // without recreating the activity.
                subscribed = preferences.getBoolean(getString(R.string.pref_key_subscribed), false);
                if (subscribed) {
                    int couponsFetched = preferences.getInt(getString(R.string.pref_key_coupons_fetched), 0);
                    // Coupons need the fetched flag to be exactly 1, whereas drugs below only need
                    // it to be non-zero. A stored 2, for example, shows the coupon update dialog
                    // but opens the drug list.
                    if (couponsFetched != 1) {
                        new UpdateFragment().show(getSupportFragmentManager(), "UpdateCouponsFragment");
                    } else {
                        fragmentClass = CouponFragment.class;
                        setTitle("Bons & Assurances");
                        toolbar.setSubtitle("");
                        title = "Bons & Assurances";
                        subtitle = "";
                        selectedMenuItemId = id;
                        // Tag du Fragment en cours d'affichage
                        currentFragmentTag = "CouponFragment";
                    }
                } else {
                    // Non-subscribers pass through isInIvoryCoast: when it holds they get the
                    // payment method dialog, otherwise only a toast.
                    if (isInIvoryCoast()) {
                        // These locals shadow the title field, which therefore keeps the previous
                        // screen's title.
                        String title = getString(R.string.payment_method_dialog_fragment_title_no_subscribed);
                        String message = getString(R.string.payment_method_dialog_fragment_message_no_subscribed);
                        showPaymentMethodDialog(title, message);
                    } else {
                        Toast.makeText(this, getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.nav_drug:
                subscribed = preferences.getBoolean(getString(R.string.pref_key_subscribed), false);
                if (subscribed) {
                    // Check whether the drugs data has been fetched
                    int drugsFetched = preferences.getInt(getString(R.string.pref_key_drugs_fetched), 0);
                    if (drugsFetched == 0) {
                        new DrugsUpdateFragment().show(getSupportFragmentManager(), "UpdateDrugsFragment");
                    } else {
                        fragmentClass = DrugListFragment.class;
                        setTitle("Prix de médicaments");
                        toolbar.setSubtitle("");
                        title = "Prix de médicaments";
                        subtitle = "";
                        selectedMenuItemId = id;
                        // Tag du Fragment en cours d'affichage
                        currentFragmentTag = "DrugFragment";
                    }
                } else {
                    if (isInIvoryCoast()) {
                        String title = getString(R.string.payment_method_dialog_fragment_title_no_subscribed);
                        String message = getString(R.string.payment_method_dialog_fragment_message_no_subscribed);
                        showPaymentMethodDialog(title, message);
                    } else {
                        Toast.makeText(this, getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.nav_infos:
                // Health news needs neither a subscription nor fetched data.
                fragmentClass = HealthInfosFragment.class;
                setTitle("Actu Santé");
                toolbar.setSubtitle("");
                title = "Actu Santé";
                subtitle = "";
                selectedMenuItemId = id;
                // Tag du Fragment en cours d'affichage
                currentFragmentTag = "HealthInfosFragment";
                break;
            case R.id.nav_donation:
                // Donations are gated only by isInIvoryCoast, not by subscription.
                if (isInIvoryCoast()) {
                    fragmentClass = DonationFragment.class;
                    setTitle("Faire un don");
                    toolbar.setSubtitle("");
                    title = "Faire un don";
                    subtitle = "";
                    selectedMenuItemId = id;
                    // Tag du Fragment en cours d'affichage
                    currentFragmentTag = "DonationFragment";
                } else {
                    Toast.makeText(this, getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_near:
                subscribed = preferences.getBoolean(getString(R.string.pref_key_subscribed), false);
                if (subscribed) {
                    fragmentClass = AroundFragment.class;
                    setTitle("Pharmacies à proximité");
                    toolbar.setSubtitle("");
                    title = "Pharmacies à proximité";
                    subtitle = "";
                    selectedMenuItemId = id;
                    // Tag du Fragment en cours d'affichage
                    currentFragmentTag = "AroundFragment";
                } else {
                    if (isInIvoryCoast()) {
                        String title = getString(R.string.payment_method_dialog_fragment_title_no_subscribed);
                        String message = getString(R.string.payment_method_dialog_fragment_message_no_subscribed);
                        showPaymentMethodDialog(title, message);
                    } else {
                        Toast.makeText(this, getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.nav_search:
                // Search, like health news, opens without any subscription or data check.
                fragmentClass = SearchPharmacyFragment.class;
                setTitle(getString(R.string.nav_search));
                toolbar.setSubtitle("");
                title = getString(R.string.nav_search);
                subtitle = "";
                selectedMenuItemId = id;
                // Tag du Fragment en cours d'affichage
                currentFragmentTag = "SearchPharmacyFragment";
                break;
            case R.id.nav_synchronize:
                new DownloadOptionsDialogFragment().show(getSupportFragmentManager(), "UpdateAllFragment");
                break;
            case R.id.nav_subscribe:
                if (isInIvoryCoast()) {
                    String title;
                    String message;
                    // The wording depends on the cached subscribed field, not on a fresh
                    // preferences read.
                    if (subscribed) {
                        title = getString(R.string.payment_method_dialog_fragment_title_subscribed);
                        message = getString(R.string.payment_method_dialog_fragment_message_subscribed);
                    } else {
                        title = getString(R.string.payment_method_dialog_fragment_title_no_subscribed);
                        message = getString(R.string.payment_method_dialog_fragment_message_no_subscribed);
                    }
                    showPaymentMethodDialog(title, message);
                } else {
                    Toast.makeText(this, getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_share:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message));
                startActivity(Intent.createChooser(sendIntent, "Envoyer un message via:"));
                break;
            case R.id.nav_note:
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                // The market: scheme targets the store listing for this package name.
                marketIntent.setData(Uri.parse("market://details?id=com.telnolin.cinetcore.pharmacy.ci"));
                startActivity(marketIntent);
                break;
            case R.id.nav_contact:
                // ACTION_SENDTO with a bare mailto: Uri limits handlers to email apps; the
                // recipient goes in EXTRA_EMAIL.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.nav_privacy_policy:
                Intent intent2 = new Intent(BaseDrawerActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent2);
                break;
            default:
                break;
        }

        // Any exception from creating the instance, including the case where no branch set
        // fragmentClass, is printed and leaves fragment null, so only the drawer closes below.
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fragment != null) {
            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
            // Uncheck all the checked item in the menu
            Menu menu = navigationView.getMenu();
            // Unchecking covers top-level items and one level of submenu items; an item that owns
            // a submenu is not unchecked itself.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                // If it has submenu uncheck its items
                if (menuItem.hasSubMenu()) {
                    Menu subMenu = menuItem.getSubMenu();
                    for (int k = 0; k < subMenu.size(); k++) {
                        subMenu.getItem(k).setChecked(false);
                    }
                } else {
                    menuItem.setChecked(false);
                }
            }
            // Highlight the selected item, check it
            item.setChecked(true);
        }

        // Close the drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes on every path, including ones that only show a dialog or a toast.
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Shows a Fragment with the list of pharmacies of the township indicated by an Uri
     *
     * @param contentUri Uri
     */
    public final void showTownshipPharmacy(Uri contentUri) {
        // A null Uri is ignored. Otherwise the Uri must carry a numeric "township" query
        // parameter, whose value is appended as an id to the township table Uri to look up the
        // name shown as the title.
        if (contentUri != null) {

            // Build the uri for the PharmacyTable
            Uri pharmacyUri = ProviderContract.PharmacyTable.CONTENT_URI;

            // Build the query township Uri
            String queryTownshipId = contentUri.getQueryParameter("township");

            // Set the activity title
            Cursor cursor = this.getContentResolver().query(
                    ContentUris.withAppendedId(ProviderContract.TownshipTable.CONTENT_URI,
                            Long.valueOf(queryTownshipId)),
                    new String[]{"name"},
                    null,
                    null,
                    null);
            // Title and period subtitle change only when the township row exists; otherwise the
            // previous toolbar text stays.
            if (cursor != null && cursor.moveToFirst()) {
                final String townshipName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                setTitle(townshipName);
                title = townshipName;
                final String period = preferences.getString(getString(R.string.pref_key_period), "");
                toolbar.setSubtitle(period);
                subtitle = period;
            }
            if (cursor != null) cursor.close();

            // Saved so Back from pharmacy details can call this method again with the same Uri.
            previousFragmentUri = contentUri;

            // Tag du Fragment en cours d'affichage
            currentFragmentTag = "PharmacyFragment";

            Fragment fragment = new PharmacyListFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("uri", contentUri);
            fragment.setArguments(arguments);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();

        }
    }

    /**
     * Opens details for a pharmacy Uri coming from search, a township list, coupons or the nearby
     * screen; callers set previousFragmentTag first. A null Uri changes nothing.
     */
    public final void showPharmacyDetailsFragment(Uri contentUri) {
        if (contentUri != null) {
            setTitle("Détails Pharmacie");
            toolbar.setSubtitle("");
            title = "Détails Pharmacie";
            subtitle = "";
            // Tag du Fragment en cours d'affichage
            currentFragmentTag = "DetailsPharmacyFragment";
            Fragment detailsFragment = new PharmacyDetailsFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("uri", contentUri);
            detailsFragment.setArguments(arguments);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, detailsFragment);
            fragmentTransaction.commit();
        }
    }

    public final boolean isInIvoryCoast() {
        // True when either the network or the SIM country code equals "ci", ignoring case; a
        // missing telephony service gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager != null) && (telephonyManager.getNetworkCountryIso().equalsIgnoreCase("ci") || telephonyManager.getSimCountryIso().equalsIgnoreCase("ci"));
    }

    public final void startPayment(Form form, String fcmToken, String email, String transactionId) {

        // Time to start payment
        final String separator = " ";
        // The %d fields take the form's id and number of days. Values are joined by single spaces:
        // id 3, 30 days, token "abc" and an empty email give "3 30 abc " with a trailing space.
        final String metadata = String.format("%d%s%d%s%s%s%s", form.id, separator, form.num_days, separator, fcmToken, separator, email);

        Intent intent = new Intent(this, MyCinetPayActivity.class);
        intent.putExtra("api_key", "YOUR_CINETPAY_API_KEY");
        intent.putExtra("site_id", "YOUR_CINETPAY_SITE_ID");
        intent.putExtra("notify_url", "https://api.dev.backend.example/v2/cinetpay3.php");
        intent.putExtra("transaction_id", transactionId);
        // The form's tariff is sent as the amount in XOF, and its name goes into the description
        // shown for the payment.
        intent.putExtra("amount", form.tariff);
        intent.putExtra("currency", "XOF");
        intent.putExtra("description", "Abonnement Pharmacy CI - Formule " + form.name);
        // Useful to transfer our custom data to the server
        intent.putExtra("metadata", metadata);
        startActivity(intent);
    }

}

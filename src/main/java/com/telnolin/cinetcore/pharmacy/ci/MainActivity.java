/*
 * Hosts the home screen, with a navigation drawer, a two-page image slider with wrap-around
 * arrows, a grid menu and a drawer header showing the linked email and subscription state read
 * from default shared preferences. onCreate builds the views and the location request, asks for a
 * Google account when no email is stored, and fetches the messaging token. It also creates the
 * notification channels and enqueues WorkManager jobs that need a connected network. Location
 * flows from onResume, which checks permission and calls requestLocationUpdates; that method
 * checks device settings before asking for updates, and onPause removes them while the
 * requestingLocationUpdates flag (kept across recreation) is true. Subscribing chains a drawer
 * item, the payment method dialog, then either the activation-code dialog or the form dialog,
 * ending in the payment activity or a success dialog.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telnolin.cinetcore.pharmacy.ci.models.Form;
import com.telnolin.cinetcore.pharmacy.ci.workers.AddDeviceWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.CheckOnCallUpdateWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.CheckUserSubscriptionWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetPharmaciesWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetTownshipsWorker;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.list.MenuAdapter;
import app.pharmacy.ActivationCodeDialogFragment;
import app.pharmacy.DownloadOptionsDialogFragment;
import app.pharmacy.FormDialog;
import app.pharmacy.PaymentMethodDialogFragment;
import app.pharmacy.SlideFragment;
import app.pharmacy.SubscriptionSuccessDialogFragment;
import app.pharmacy.UpdateAppDialogFragment;
import app.pharmacy.ui.ClearFlagListener;
import app.pharmacy.ui.LocationPermissionClickListener;
import app.pharmacy.ui.LocationUpdateCallback;
import app.pharmacy.ui.OpenSettingsClickListener;
import app.pharmacy.ui.PharmacyApi;
import app.pharmacy.ui.SaveTokenListener;
import app.pharmacy.ui.TokenSubscribeListener;

/**
 * The dialogs and the menu adapter call back into the listener methods below, so the user flows
 * are spread across those callbacks rather than driven from one place.
 */
public class MainActivity extends AppCompatActivity implements
        MenuAdapter.OnMenuItemClickListener,
        UpdateAppDialogFragment.UpdateAppListener,
        NavigationView.OnNavigationItemSelectedListener,
        SubscriptionSuccessDialogFragment.OnReloadAppListener,
        FormDialog.FormSelectionListener,
        PaymentMethodDialogFragment.OnPaymentMethodDialogFragmentInteractionListener,
        ActivationCodeDialogFragment.OnActivationCodeListener{

    public static final int DEFAULT_STATUS_CODE = 0;
    public TextView copyrightText;
    public ViewPager viewPager;
    public MainPagerAdapter pagerAdapter;
    public ImageView arrowLeft, arrowRight;
    public String[] menuTitles;
    public RecyclerView menuRecyclerView;
    public SharedPreferences preferences;
    public PharmacyApi locationHelper;
    public FusedLocationProviderClient locationClient;
    public SettingsClient settingsClient;
    /**
     * Read by saveLastLocation, which writes nothing while this is still null.
     */
    public Location lastLocation;
    public LocationRequest locationRequest;
    public LocationUpdateCallback locationCallback;
    public LocationSettingsRequest locationSettingsRequest;
    /**
     * isSubscribed is read once in onCreate (default false); requestingLocationUpdates starts
     * true, is restored from the saved bundle, and is cleared when the user cancels the settings
     * resolution or the settings cannot be fixed.
     */
    public boolean isSubscribed, requestingLocationUpdates;

    @Override
    public final void onUpdateDownload() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.telnolin.cinetcore.pharmacy.ci"));
        startActivity(intent);
    }

    /**
     * True when either the network country or the SIM country matches the ISO code "ci", ignoring
     * case; false when no telephony service is returned. onCreate hides the subscribe item on
     * false, and the drawer handler checks it again.
     */
    public final boolean isInIvoryCoast() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone != null && (phone.getNetworkCountryIso().equalsIgnoreCase("ci") ||
                phone.getSimCountryIso().equalsIgnoreCase("ci"));
    }

    /**
     * Stores latitude and longitude as decimal strings plus the current time in milliseconds.
     * commit writes synchronously. Nothing is saved until both preferences and a location exist.
     */
    public final void saveLastLocation() {
        if (preferences != null && lastLocation != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.pref_key_lat),String.valueOf(lastLocation.getLatitude()));
            editor.putString(getString(R.string.pref_key_lng), String.valueOf(lastLocation.getLongitude()));
            editor.putLong(getString(R.string.pref_key_last_location_date),System.currentTimeMillis());
            editor.commit();
        }
    }

    public final void showPaymentMethodDialog(String title, String message) {
        PaymentMethodDialogFragment paymentMethodDialogFragment = PaymentMethodDialogFragment.newInstance(title, message);
        paymentMethodDialogFragment.show(getSupportFragmentManager(), "PaymentMethodDialogFragment");
    }

    /**
     * LENGTH_INDEFINITE keeps the bar on the content root until its action is tapped or it is
     * dismissed, so the permission prompts stay visible.
     */
    public final void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(actionStringId), listener);
        snackbar.show();
    }

    /**
     * Checks the device location settings against locationSettingsRequest before asking the fused
     * client for updates. The outcome is handled asynchronously in the two listeners, which are
     * bound to this activity's lifecycle.
     */
    public final void requestLocationUpdates() {
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);

        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Callbacks run on the looper of the calling thread; the callers shown here
                // (onResume and onRequestPermissionsResult) run on the main thread.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                saveLastLocation();
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Treats every failure as an ApiException so that its status code can select the
                // branch below.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // The system shows a dialog to change the settings; its result returns to
                    // onActivityResult with request code 1, the code passed here.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(MainActivity.this, 1);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i("MainActivity", "PendingIntent unable to execute request.");
                        }
                        break;
                    // For status 8502 the user is only told to fix the settings manually, and the
                    // flag is cleared so that onResume stops requesting and onPause stops removing
                    // updates.
                    case 8502:
                        String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                        Toast.makeText(MainActivity.this,errorMessage,Toast.LENGTH_LONG).show();
                        requestingLocationUpdates = false;
                }
                // Runs for every failure code, saving whatever location was already known.
                saveLastLocation();
            }
        });
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_subscribe) {
            // The item is hidden outside the region in onCreate, but a toast still covers the case
            // where the handler is reached.
            if(isInIvoryCoast()) {
                // Subscribed users get the renewal wording and others get the first-subscription
                // wording; the same dialog is shown in both cases.
                if(isSubscribed) {
                    showPaymentMethodDialog(
                            getString(R.string.payment_method_dialog_fragment_title_subscribed),
                            getString(R.string.payment_method_dialog_fragment_message_subscribed)
                    );
                }
                else {
                    showPaymentMethodDialog(
                            getString(R.string.payment_method_dialog_fragment_title_no_subscribed),
                            getString(R.string.payment_method_dialog_fragment_message_no_subscribed)
                    );
                }
            }

            else {
                Toast.makeText(this, getString(R.string.not_authorized_feature), Toast.LENGTH_SHORT).show();
            }

        }
        else if (id == R.id.nav_search) {
            // Search lives in another activity, which receives the chosen menu id under the "menu"
            // extra.
            Intent intent = new Intent(this, BaseDrawerActivity.class);
            intent.putExtra("menu", R.id.nav_search);
            startActivity(intent);
        }

        else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.share_app_message));
            // A chooser lets the user pick the sharing app each time instead of relying on a
            // default.
            startActivity(Intent.createChooser(sendIntent, "Envoyer un message via:"));
        }
        else if (id == R.id.nav_note) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.telnolin.cinetcore.pharmacy.ci"));
            startActivity(intent);
        }
        else if (id == R.id.nav_contact) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});

            // Starts only when some app can handle the intent, because startActivity would throw
            // if none could.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
        else if (id == R.id.nav_synchronize) {
            // Lets the user trigger a refresh of downloaded data through the options dialog.
            new DownloadOptionsDialogFragment().show(getSupportFragmentManager(), "UpdateAllFragment");
        }

        else if (id == R.id.nav_privacy_policy) {
            Intent PrivacyPolicyIntent = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(PrivacyPolicyIntent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public final void onPaymentMethodSelected(int method) {
        if(method == 1) {
            new ActivationCodeDialogFragment().show(getSupportFragmentManager(), "ActivationCodeDialog");
        }
        else {
            FormDialog formDialog = new FormDialog();
            formDialog.show(getSupportFragmentManager(), "FormDialogFragment");
        }
    }

    @Override
    public final void onActivationCodeSubscribed(Dialog dialog, String duration) {
        dialog.dismiss();
        SubscriptionSuccessDialogFragment dialogFragment = SubscriptionSuccessDialogFragment.newInstance(duration);
        dialogFragment.show(getSupportFragmentManager(), "ReloadAppDialogFragment");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        // Clearing the flag makes the next onResume skip requestLocationUpdates,
                        // so a refused resolution is not shown again on every resume. RESULT_OK
                        // leaves the flag set, so onResume requests updates again.
                        requestingLocationUpdates = false;
                        break;
                }
                break;


            /**
             * Gestion de l'email de l'utilisateur
             */
            case 101:
                if (resultCode == RESULT_OK) {

                    // Get Email as String using AccountManager
                    String emailAddress = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    // apply writes asynchronously; the same editor goes to TokenSubscribeListener,
                    // which receives the token together with the email.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.pref_key_email), emailAddress);
                    editor.apply();

                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                            new TokenSubscribeListener(
                                    this,
                                    emailAddress,
                                    editor
                            )
                    );
                }
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Outside the region the subscribe entry is hidden; onNavigationItemSelected still guards
        // it.
        if(!isInIvoryCoast()) {
            Menu menu = navigationView.getMenu();
            MenuItem subscribeItem = menu.findItem(R.id.nav_subscribe);
            subscribeItem.setVisible(false);
        }

        viewPager = findViewById(R.id.pager);
        pagerAdapter  = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        arrowLeft = findViewById(R.id.arrow_left);
        arrowRight = findViewById(R.id.arrow_right);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back one page and wraps from the first page to page 1, the last of the
                // adapter's two pages.
                int i = viewPager.getCurrentItem() - 1;
                if(i > -1) {
                    viewPager.setCurrentItem(i);
                }
                else {
                    viewPager.setCurrentItem(1);
                }
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward and wraps back to page 0. Example: on page 1, i becomes 2, which
                // is not below 2, so page 0 is shown. The bound matches the adapter's count of 2.
                int i = viewPager.getCurrentItem() + 1;
                if(i < 2) {
                    viewPager.setCurrentItem(i);
                }
                else {
                    viewPager.setCurrentItem(0);
                }
            }
        });

        // The array order decides the order of the grid cells; the titles go to MenuAdapter
        // together with the subscription state.
        menuTitles = new String[6];
        menuTitles[0] = "Pharmacies de garde";
        menuTitles[1] = "A proximité";
        menuTitles[2] = "Prix de médicaments";
        menuTitles[3] = "Bons & Assurances";
        menuTitles[4] = "Actu Santé";
        menuTitles[5] = "Faire un don";

        menuRecyclerView = findViewById(R.id.menu);
        copyrightText = findViewById(R.id.copyright);

        // The column count comes from resources, so it can vary by configuration.
        int columnNumber = getResources().getInteger(R.integer.grid_menu_column_number);

        GridLayoutManager layoutManager = new GridLayoutManager(this, columnNumber);
        menuRecyclerView.setLayoutManager(layoutManager);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to true on a fresh start; after recreation, the value saved in
        // onSaveInstanceState under the same key wins.
        requestingLocationUpdates = true;
        if (savedInstanceState != null) {
            // Update the value of requestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains("requesting_location_updates")) {
                requestingLocationUpdates = savedInstanceState.getBoolean(
                        "requesting_location_updates");
            }

        }

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        locationCallback = new LocationUpdateCallback(this);

        locationRequest = LocationRequest.create();
        // Asks for updates about every 10 s, accepts them as often as every 5 s, and requests high
        // accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        ArrayList<LocationRequest> locationRequests = new ArrayList<>();
        if (locationRequest != null) {
            locationRequests.add(locationRequest);
        }

        // The settings request wraps this single location request and is what
        // requestLocationUpdates checks against the device settings.
        locationSettingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).build();

        // When no email is stored, the account picker is launched; the stored email is also reused
        // below for the drawer header.
        String emailAddress = preferences.getString(getString(R.string.pref_key_email), "");
        if(emailAddress.isEmpty()) {
            // Let the user pick the Google account to link to the subscription
            Intent googlePicker = new Intent();
            // The intent targets the Play services account chooser by explicit action and package.
            // It limits accounts to the "com.google" type and always prompts, and its result comes
            // back to onActivityResult with code 101.
            googlePicker.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
            googlePicker.setPackage("com.google.android.gms");
            googlePicker.putExtra("allowableAccounts", (Serializable) null);
            googlePicker.putExtra("allowableAccountTypes", new String[]{"com.google"});
            googlePicker.putExtra("addAccountOptions", (Bundle) null);
            googlePicker.putExtra("selectedAccount", (Parcelable) null);
            googlePicker.putExtra("alwaysPromptForAccount", true);
            googlePicker.putExtra("descriptionTextOverride",
                    "Associer une adresse email à Pharmacy CI vous permettra de récupérer votre abonnement en cas de changement/réinitialisation de votre téléphone.");
            googlePicker.putExtra("authTokenType", (String) null);
            googlePicker.putExtra("addAccountRequiredFeatures", (String[]) null);
            googlePicker.putExtra("setGmsCoreAccount", false);
            googlePicker.putExtra("overrideTheme", 0);
            googlePicker.putExtra("overrideCustomTheme", 0);
            googlePicker.putExtra("hostedDomainFilter", (String) null);
            startActivityForResult(googlePicker, 101);
        }

        // isSubscribed is read once here, so the menu adapter and the header reflect the state at
        // creation time.
        isSubscribed = preferences.getBoolean(getString(R.string.pref_key_subscribed), false);

        MenuAdapter menuAdapter = new MenuAdapter(menuTitles, isSubscribed, MainActivity.this);
        menuRecyclerView.setAdapter(menuAdapter);

        DateFormat year = new SimpleDateFormat("yyyy");
        copyrightText.setText(String.format(getString(R.string.copyright), year.format(new Date())));



        /**
         * Récupération du token FCM
         */
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new SaveTokenListener(
                        MainActivity.this
                )
        );

        // A counter read as 0 (also the default when absent) means that data set has not been
        // fetched yet.
        int pharmaciesFetched = preferences.getInt(getString(R.string.pref_key_pharmacies_fetched), 0);
        int townshipsFetched = preferences.getInt(getString(R.string.pref_key_townships_fetched), 0);

        // Create a Constraints object that defines when the task should run
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // All the background jobs below share this constraint and run only with a connected
        // network.
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        TimeUnit unit = TimeUnit.HOURS;

        // Create a periodic PeriodicWorkRequest
        PeriodicWorkRequest myRequest = new PeriodicWorkRequest.Builder(CheckOnCallUpdateWorker.class, 1, unit).setConstraints(constraints).build();

        // KEEP leaves an already scheduled hourly job under this unique name in place, so running
        // onCreate again does not restart its period.
        WorkManager workManager = WorkManager.getInstance(this);
        ExistingPeriodicWorkPolicy workPolicy = ExistingPeriodicWorkPolicy.KEEP;

        // Enqueue the periodic request as unique work, keeping an already scheduled one
        workManager.enqueueUniquePeriodicWork("com.telnolin.cinetcore.pharmacy.ci_CheckOnCallUpdateWorker",
                workPolicy, myRequest);

        // Townships are fetched before pharmacies: with both at 0 only the townships job is
        // queued; with townships non-zero and pharmacies at 0, the pharmacies job is queued.
        if(pharmaciesFetched == 0 || townshipsFetched == 0) {
            if(townshipsFetched == 0) {
                OneTimeWorkRequest.Builder townshipsUpdater = new OneTimeWorkRequest.Builder(GetTownshipsWorker.class).setConstraints(constraints);
                OneTimeWorkRequest townshipsWorkRequest = townshipsUpdater.build();
                WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_GetTownshipsWorker", ExistingWorkPolicy.KEEP, townshipsWorkRequest);
            }

            else {
                OneTimeWorkRequest.Builder pharmaciesUpdater = new OneTimeWorkRequest.Builder(GetPharmaciesWorker.class).setConstraints(constraints);
                OneTimeWorkRequest pharmaciesWorkRequest = pharmaciesUpdater.build();
                WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_GetPharmaciesWorker", ExistingWorkPolicy.KEEP, pharmaciesWorkRequest);
            }
        }

        // When Play services are missing or outdated, the user is prompted to install or enable
        // them, since location, account picking and messaging depend on them.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            googleApiAvailability.makeGooglePlayServicesAvailable(this);
        }



        // Subscribe this device to the app's messaging topic
        FirebaseMessaging.getInstance().subscribeToTopic("all");

        // Create channel for FCM
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name1 = "Mise à jour du contenu";
            // Both channels use high importance. Creating a channel whose id already exists does
            // not duplicate it, so running this on every onCreate is allowed.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channelContent = new NotificationChannel(
                    "update_content", name1, importance
            );

            CharSequence name2 = "Mise à jour de l'application";
            NotificationChannel channelUpdate = new NotificationChannel(
                    "update_app", name2, importance
            );

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channelContent);
            notificationManager.createNotificationChannel(channelUpdate);
        }

        // Gestion de la notification de demande de MAJ de l'application
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("update_app")) {
            // An update notification opens this activity with "update_app" set to "yes"; the
            // dialog is then shown with force_update false.
            String updateAppRequired = getIntent().getExtras().getString("update_app");
            if (updateAppRequired != null && updateAppRequired.equals("yes")) {
                UpdateAppDialogFragment dialogFragment = new UpdateAppDialogFragment();
                Bundle result = new Bundle();
                result.putBoolean("force_update", false);
                dialogFragment.setArguments(result);
                dialogFragment.show(getSupportFragmentManager(), "UpdateAppDialogFragment");
            }
        }



        // KEEP drops this request when work under the same unique name is already pending or
        // running.
        OneTimeWorkRequest addDeviceWorkRequest = new OneTimeWorkRequest.Builder(AddDeviceWorker.class).setConstraints(constraints).build();
        WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_AddDeviceWorker", ExistingWorkPolicy.KEEP, addDeviceWorkRequest);


        // Same policy as above: only one subscription check is queued at a time.
        OneTimeWorkRequest subscribeWorkRequest = new OneTimeWorkRequest.Builder(CheckUserSubscriptionWorker.class).setConstraints(constraints).build();
        WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_CheckUserSubscription", ExistingWorkPolicy.KEEP, subscribeWorkRequest);

        // On a first run the email is still empty here, because the picker result arrives later in
        // onActivityResult, so the header line stays unset.
        if(!emailAddress.isEmpty()) {
            TextView navHeaderTextView1 = navigationView.getHeaderView(0)
                    .findViewById(R.id.nav_header_body1);

            navHeaderTextView1.setText(emailAddress);
        }

        TextView navHeaderTextView = navigationView.getHeaderView(0)
                .findViewById(R.id.nav_header_textView);
        // Without a subscription, the header and the drawer item invite the user to subscribe;
        // otherwise the item offers renewal.
        if(!isSubscribed) {
            navHeaderTextView.setText("Vous n'êtes pas encore abonné");
            MenuItem subscribeItem = navigationView.getMenu().findItem(R.id.nav_subscribe);
            subscribeItem.setTitle("S'abonner maintenant");
        }

        else {
            MenuItem subscribeItem = navigationView.getMenu().findItem(R.id.nav_subscribe);
            subscribeItem.setTitle("Se réabonner");

            // The expiration is stored as text; H, m and s accept one- or two-digit values. When
            // the text is empty or does not parse, the header keeps its layout text.
            String expiration = preferences.getString(getString(R.string.pref_key_expiration_date), "");
            if(!expiration.isEmpty()) {
                DateFormat mysqlFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");
                Date date = null;
                try {
                    date = mysqlFormat.parse(expiration);
                    // Formats the date with year, date and time using the device locale and clock
                    // settings.
                    String formattedExpirationDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
                    navHeaderTextView.setText("Votre abonnement expire le " + formattedExpirationDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (requestingLocationUpdates) {
            locationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(this, new ClearFlagListener(this));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 34) {
            // Empty arrays mean we were cancelled
            if (grantResults.length <= 0) {
                Log.i("MainActivity", "User interaction was cancelled.");
            }
            // Permission granted.
            else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Starts updates right away when permission is granted, unless an earlier refusal
                // of the settings resolution cleared the flag.
                if (requestingLocationUpdates) {
                    requestLocationUpdates();
                }
            }
            // Permission denied
            else {
                // On denial, an indefinite snackbar offers to open the app settings.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings, new OpenSettingsClickListener(this));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            googleApiAvailability.makeGooglePlayServicesAvailable(this);
        }

        if (requestingLocationUpdates && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates();
        }
        else if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Shown when the system reports that a rationale should be given, typically after
                // an earlier denial; tapping OK goes to LocationPermissionClickListener.
                showSnackbar(R.string.permission_rationale,
                        android.R.string.ok, new LocationPermissionClickListener(this));
            }

            else {
                // Request fine location permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 34);
            }
        }

        // Saves whatever location is already known on each resume, independent of the branch
        // taken.
        saveLastLocation();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("requesting_location_updates", requestingLocationUpdates);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onReloadRequested() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        startActivity(splashIntent);
    }

    @Override
    public final void onFormConfirmed(Dialog dialog, Form form, String transactionId) {
        dialog.cancel();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String emailAddress = preferences.getString(getString(R.string.pref_key_email), "");
        String fcmToken = preferences.getString(getString(R.string.pref_key_fcm_token), "");

        // Packs the form id, the number of days, the stored messaging token and the email into one
        // space-separated string. Example: form id 2 and 30 days give "2 30 " followed by the
        // token, a space and the email.
        String metadata = String.format("%d %d %s %s", form.id, form.num_days, fcmToken, emailAddress);


        Intent i = new Intent(this, MyCinetPayActivity.class);
        // The payment activity receives its credentials, the notification URL, the caller's
        // transaction id, the form tariff as the amount, XOF as the currency and a description
        // naming the form.
        i.putExtra("api_key", "YOUR_CINETPAY_API_KEY");
        i.putExtra("site_id", "YOUR_CINETPAY_SITE_ID");
        i.putExtra("notify_url", "https://backend.example/v2/cinetpay3.php");
        i.putExtra("transaction_id", transactionId);
        i.putExtra("amount", form.tariff);
        i.putExtra("currency", "XOF");
        i.putExtra("description", "Abonnement Pharmacy CI - Formule " + form.name);
        i.putExtra("metadata", metadata);
        startActivity(i);
    }

    /**
     * Supplies the slider's pages, each a SlideFragment showing one drawable.
     */
    public final class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The arrow handlers in onCreate wrap at this count of 2.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets the first slide and any other position gets the second.
            return SlideFragment.newInstance(position == 0 ? R.drawable.slide_one : R.drawable.slide_two);
        }
    }
}

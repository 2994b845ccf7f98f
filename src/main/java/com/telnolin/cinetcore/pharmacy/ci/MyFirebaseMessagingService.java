/*
 * Receives push token refreshes and push data payloads and turns them into local work. A
 * "download" message schedules network-bound fetches of townships, pharmacies, on-call pharmacies,
 * drugs or coupons, skipping a fetch whose stored version already matches. A "subscribed" message
 * records the subscription state, schedules the drug and coupon fetches not yet done and posts a
 * notification. Independently, a "type" message creates, updates or deletes one pharmacy row
 * through the content provider. Shared preferences hold the token, subscription flag, versions and
 * fetch stamps these decisions read, and the three scheduling helpers enqueue uniquely named work
 * so repeated pushes do not queue duplicates.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import utils.NumberChecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetCouponsWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetDrugsWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetPharmaciesOnCallWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetPharmaciesWorker;
import com.telnolin.cinetcore.pharmacy.ci.workers.GetTownshipsWorker;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reassigned for each subscription message before build() is called, so no value from an
     * earlier message is ever read.
     */
    public NotificationCompat.Builder notificationBuilder;

    @Override
    public final void onNewToken(String token) {
        Log.d("MyFirebaseMessaging", "Refreshed token: " + token);

        // Stores the newest token under the token preference key. apply() writes to disk
        // asynchronously, but the in-memory preferences already hold the new value when it
        // returns.
        PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this)
                .edit()
                .putString(MyFirebaseMessagingService.this.getString(R.string.pref_key_fcm_token), token)
                .apply();
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads are handled. A message whose data map is empty does nothing here.
        if (!remoteMessage.getData().isEmpty()) {
            Map<String, String> data = remoteMessage.getData();
            Log.d("MyFirebaseMessaging", data.toString());

            // Create a constraints object that defines when the task should run
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            // Every fetch scheduled below shares these constraints, so WorkManager holds each one
            // until the device has a connected network.
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = constraintsBuilder.build();

            // The download and subscribed branches are exclusive: a message carrying both keys is
            // handled only as a download. The type branch further down runs regardless of either.
            if (data.containsKey("download")) {
                String download = data.getOrDefault("download", null);

                // Matching is by substring, so one value can name several datasets. For example,
                // "townships,drugs" schedules the townships fetch and, when subscribed, the drugs
                // fetch. A value naming none of the five words skips every preference read.
                if (download.contains("townships") || download.contains("pharmacies") || download.contains("oncall") ||
                        download.contains("drugs") || download.contains("coupons")) {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
                    // The flag defaults to false, so until a subscribed message has been stored,
                    // drugs and coupons are never fetched through this branch.
                    boolean subscribed = defaultSharedPreferences.getBoolean(getString(R.string.pref_key_subscribed), false);

                    // Townships, pharmacies and on-call form one else-if chain, so only the first
                    // match among them runs. For example, "pharmacies,oncall" schedules the
                    // pharmacies fetch alone.
                    if (download.contains("townships")) {
                        // Create a one-time work request for preloading townships
                        OneTimeWorkRequest getTownshipsWorkRequest = new OneTimeWorkRequest.Builder(GetTownshipsWorker.class)
                                .setConstraints(constraints)
                                .build();
                        // KEEP leaves already pending or running work with this unique name in
                        // place and drops the new request, so repeated pushes do not stack
                        // fetches.
                        WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_GetTownshipsWorker", ExistingWorkPolicy.KEEP,
                                getTownshipsWorkRequest);
                    } else if (download.contains("pharmacies")) {
                        // Create a one-time work request for preloading pharmacies
                        OneTimeWorkRequest getPharmaciesWorkRequest = new OneTimeWorkRequest.Builder(GetPharmaciesWorker.class)
                                .setConstraints(constraints)
                                .build();
                        WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_GetPharmaciesWorker", ExistingWorkPolicy.KEEP,
                                getPharmaciesWorkRequest);
                    } else if (download.contains("oncall")) { // Pharmacies on call
                        // With a version in the message, the on-call fetch runs only when the
                        // on-call stamp is 0 or the stored pharmacies version differs. Without a
                        // version, it always runs.
                        if (data.containsKey("version")) {
                            String version = data.getOrDefault("version", null);
                            int versionPharmacies = defaultSharedPreferences.getInt(getString(R.string.pref_key_version_pharmacies), 0);
                            int stampOncall = defaultSharedPreferences.getInt(getString(R.string.pref_key_pharmacies_on_call_fetched), 0);

                            // Worked case: stored version 3, stamp nonzero. Message version "4"
                            // schedules the fetch, while "3" skips it. A stamp of 0 forces the
                            // fetch whatever the versions are.
                            if (stampOncall == 0 || versionPharmacies != Integer.parseInt(version)) {
                                schedulePharmaciesOnCallWork(constraints);
                            }
                        } else {
                            schedulePharmaciesOnCallWork(constraints);
                        }
                    }

                    // Drugs and coupons are separate ifs, unlike the chain above, so one message
                    // can schedule both. An unsubscribed user gets neither, even when the message
                    // names them.
                    if (subscribed) { // Only if user has subscribed
                        if (download.contains("drugs")) {
                            if (data.containsKey("version")) {
                                String version = data.getOrDefault("version", null);
                                int versionDrugs = defaultSharedPreferences.getInt(getString(R.string.pref_key_version_drugs), 0);
                                int stampDrugs = defaultSharedPreferences.getInt(getString(R.string.pref_key_drugs_fetched), 0);

                                // Same rule as the on-call case, using the drugs version and the
                                // drugs stamp.
                                if (stampDrugs == 0 || versionDrugs != Integer.parseInt(version)) {
                                    scheduleDrugsWork(constraints);
                                }
                            } else {
                                scheduleDrugsWork(constraints);
                            }
                        }

                        if (download.contains("coupons")) {
                            if (data.containsKey("version")) {
                                String version = data.getOrDefault("version", null);
                                int versionCoupons = defaultSharedPreferences.getInt(getString(R.string.pref_key_version_coupons), 0);
                                int stampCoupons = defaultSharedPreferences.getInt(getString(R.string.pref_key_coupons_fetched), 0);

                                // Same rule again, using the coupons version and the coupons
                                // stamp.
                                if (stampCoupons == 0 || versionCoupons != Integer.parseInt(version)) {
                                    scheduleCouponsWork(constraints);
                                }
                            } else {
                                scheduleCouponsWork(constraints);
                            }
                        }
                    }
                }
            } else if (data.containsKey("subscribed")) {
                // Any value other than exactly "yes" is stored as not subscribed. An absent
                // expiration date is passed to the editor as null.
                String subscribed = data.getOrDefault("subscribed", null);
                String expirationDate = data.getOrDefault("expiration_date", null);

                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
                SharedPreferences.Editor preferenceEditor = defaultSharedPreferences.edit();
                preferenceEditor.putBoolean(getString(R.string.pref_key_subscribed), subscribed.equals("yes"));
                preferenceEditor.putString(getString(R.string.pref_key_expiration_date), expirationDate);
                preferenceEditor.apply();

                // Only "yes" goes on to fetching and notifying; any other value just updates the
                // stored state.
                if (subscribed.equals("yes")) {
                    // Preload drugs and coupons if not fetched yet
                    int stampDrugs = defaultSharedPreferences.getInt(getString(R.string.pref_key_drugs_fetched), 0);
                    int stampCoupons = defaultSharedPreferences.getInt(getString(R.string.pref_key_coupons_fetched), 0);

                    // Each fetch is scheduled only while its stamp is still 0, so a renewal after
                    // both have been fetched schedules nothing. For example, drugs fetched but
                    // coupons not schedules only the coupons work.
                    if (stampDrugs == 0 || stampCoupons == 0) {
                        if (stampDrugs == 0) {
                            scheduleDrugsWork(constraints);
                        }

                        if (stampCoupons == 0) {
                            scheduleCouponsWork(constraints);
                        }
                    }

                    // Tapping the notification opens the splash activity. CLEAR_TOP brings an
                    // existing splash activity forward and removes the activities above it.
                    Intent notificationIntent = new Intent(MyFirebaseMessagingService.this, SplashActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // With FLAG_ONE_SHOT, this pending intent can be sent only once.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            MyFirebaseMessagingService.this,
                            0,
                            notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT
                    );

                    // The two builders match except for the channel and the two extra settings
                    // applied before Android O.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On Android O and later, sound and importance come from the
                        // "update_content" channel rather than from builder defaults or priority.
                        // That is why those two are set only in the older branch.
                        notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "update_content");
                        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                        notificationBuilder.setContentTitle("Pharmacy CI");
                        notificationBuilder.setContentText("Votre abonnement a été effectué avec succès.");
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setContentIntent(contentIntent);
                    } else {
                        // Before O there are no channels, so the channel id is not used there.
                        // DEFAULT_ALL and high priority give sound, vibration and lights at high
                        // importance.
                        notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "");
                        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                        notificationBuilder.setContentTitle("Pharmacy CI");
                        notificationBuilder.setContentText("Votre abonnement a été effectué avec succès.");
                        notificationBuilder.setAutoCancel(true);
                        notificationBuilder.setContentIntent(contentIntent);
                        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    }

                    // A fixed id means a later subscription notification replaces one still shown
                    // instead of adding a second.
                    int notificationId = 444;

                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(notificationId, notificationBuilder.build());
                }
            }

            // Pharmacy change messages are checked after the download and subscription branches
            // and independently of them, so one payload can both schedule work and edit a row.
            if (data.containsKey("type")) {
                String requestType = data.getOrDefault("type", null);
                // A "type" key present with a null value fails here with NullPointerException,
                // before the switch is reached.
                Objects.requireNonNull(requestType);
                switch (requestType) {
                    case "update":
                        // Without a "data" key, the change is ignored. Malformed JSON ends in the
                        // JSONException handler below, which logs it and drops the change.
                        if (data.containsKey("data")) {
                            String pharmacyDataJson = data.getOrDefault("data", null);
                            try {
                                JSONObject pharmacyDataObject = new JSONObject(pharmacyDataJson);
                                // IDs arrive as strings. A missing one becomes "0" and is rejected
                                // by the checks below. A pharmacy id that is not a decimal integer
                                // throws NumberFormatException, which the JSONException handler
                                // does not cover; an empty, null or unreadable township id reads 0.
                                int pharmacyId = Integer.parseInt(pharmacyDataObject.optString("IDPHARMACIE", "0"));
                                int pharmacyCommuneId = pharmacyDataObject.optInt("IDLOCALISATION", 0);
                                String sLatitude = pharmacyDataObject.optString("LATITUDE", "0");
                                String sLongitude = pharmacyDataObject.optString("LONGITUDE", "0");
                                double latitude = 0;
                                // A coordinate that is empty or not accepted by
                                // NumberChecker.isNumber stays 0, and the update path treats 0 as
                                // no coordinate.
                                if (!sLatitude.isEmpty() && NumberChecker.isNumber(sLatitude)) {
                                    latitude = Double.parseDouble(sLatitude);
                                }
                                double longitude = 0;
                                if (!sLongitude.isEmpty() && NumberChecker.isNumber(sLongitude)) {
                                    longitude = Double.parseDouble(sLongitude);
                                }
                                String pharmacyName = pharmacyDataObject.optString("NOM_PHARMACIE", "");
                                String pharmacyAddress = pharmacyDataObject.optString("ADRESSE", "");
                                String pharmacyContacts = pharmacyDataObject.optString("CONTACTS", "");
                                String pharmacyCity = pharmacyDataObject.optString("LIBELLE_VILLE", "");
                                String pharmacyCommune = pharmacyDataObject.optString("LIBELLE_COMMUNE", "");

                                if (pharmacyId > 0) { // Insert/Update pharmacy if pharmacy ID is valid
                                    // The query only tests whether the row exists; its columns are
                                    // never read.
                                    Cursor pharmacyCursor = getContentResolver().query(ProviderContract.PharmacyTable.CONTENT_URI,
                                            null,
                                            "id = ?",
                                            new String[]{String.valueOf(pharmacyId)},
                                            null);

                                    if (pharmacyCursor != null && pharmacyCursor.moveToFirst()) { // Update pharmacy
                                        // Build a ContentValues object containing the data to be updated
                                        ContentValues values = new ContentValues();

                                        // An update writes only fields that carry data, so a
                                        // partial message leaves other columns as they are.
                                        // Township id and name are written together or not at all.
                                        if (pharmacyCommuneId > 0 && !pharmacyCommune.isEmpty()) {
                                            values.put("township_id", pharmacyCommuneId);
                                            values.put("township", pharmacyCommune);
                                        }

                                        // Coordinates also go as a pair, and only when both are
                                        // nonzero. For example, latitude "5.3" with an empty
                                        // longitude writes neither.
                                        if (latitude != 0 && longitude != 0) {
                                            values.put("lat", latitude);
                                            values.put("lng", longitude);
                                        }

                                        if (!pharmacyName.isEmpty())
                                            values.put("name", pharmacyName);

                                        if (!pharmacyAddress.isEmpty())
                                            values.put("address", pharmacyAddress);

                                        if (!pharmacyContacts.isEmpty())
                                            values.put("contacts", pharmacyContacts);

                                        if (!pharmacyCity.isEmpty())
                                            values.put("city", pharmacyCity);

                                        // Update the pharmacy row in the table
                                        getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI,
                                                values,
                                                "id = ?",
                                                new String[]{String.valueOf(pharmacyId)});
                                    } else { // Insert pharmacy
                                        // A new row needs the township id and name, the pharmacy
                                        // name and the city; otherwise the message is dropped.
                                        // Status starts at 0 and coupons empty, while coordinates
                                        // may stay 0.
                                        if (pharmacyCommuneId > 0 && !pharmacyCommune.isEmpty() && !pharmacyName.isEmpty() && !pharmacyCity.isEmpty()) {
                                            // Build a ContentValues object containing the data to be inserted
                                            ContentValues values = new ContentValues();

                                            values.put("id", pharmacyId);
                                            values.put("township_id", pharmacyCommuneId);
                                            values.put("township", pharmacyCommune);
                                            values.put("lat", latitude);
                                            values.put("lng", longitude);
                                            values.put("name", pharmacyName);
                                            values.put("status", 0);
                                            values.put("city", pharmacyCity);
                                            values.put("coupons", "");  // Set empty string

                                            if (!pharmacyAddress.isEmpty())
                                                values.put("address", pharmacyAddress);

                                            if (!pharmacyContacts.isEmpty())
                                                values.put("contacts", pharmacyContacts);

                                            getContentResolver().insert(ProviderContract.PharmacyTable.CONTENT_URI, values);
                                        }
                                    }

                                    // The cursor is closed on both paths, after the update or the
                                    // insert.
                                    if (pharmacyCursor != null) {
                                        pharmacyCursor.close();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "create":
                        if (data.containsKey("data")) {
                            String pharmacyDataJson = data.getOrDefault("data", null);
                            try {
                                JSONObject pharmacyDataObject = new JSONObject(pharmacyDataJson);
                                int pharmacyId = Integer.parseInt(pharmacyDataObject.optString("IDPHARMACIE", "0"));
                                int pharmacyCommuneId = pharmacyDataObject.optInt("IDLOCALISATION", 0);
                                String sLatitude = pharmacyDataObject.optString("LATITUDE", "0");
                                String sLongitude = pharmacyDataObject.optString("LONGITUDE", "0");
                                double latitude = 0;
                                if (!sLatitude.isEmpty() && NumberChecker.isNumber(sLatitude)) {
                                    latitude = Double.parseDouble(sLatitude);
                                }
                                double longitude = 0;
                                if (!sLongitude.isEmpty() && NumberChecker.isNumber(sLongitude)) {
                                    longitude = Double.parseDouble(sLongitude);
                                }
                                String pharmacyName = pharmacyDataObject.optString("NOM_PHARMACIE", "");
                                String pharmacyAddress = pharmacyDataObject.optString("ADRESSE", "");
                                String pharmacyContacts = pharmacyDataObject.optString("CONTACTS", "");
                                String pharmacyCity = pharmacyDataObject.optString("LIBELLE_VILLE", "");
                                String pharmacyCommune = pharmacyDataObject.optString("LIBELLE_COMMUNE", "");

                                // Create requires all five fields before touching the table, which
                                // is stricter than update. When the row already exists, it is
                                // overwritten, including coordinates even if they parsed to 0,
                                // while status and coupons keep their values.
                                if (pharmacyId > 0 && pharmacyCommuneId > 0 && !pharmacyCommune.isEmpty() && !pharmacyName.isEmpty() && !pharmacyCity.isEmpty()) { // Insert/Update pharmacy if pharmacy ID and pharmacy commune ID are valid
                                    Cursor pharmacyCursor = getContentResolver().query(ProviderContract.PharmacyTable.CONTENT_URI,
                                            null,
                                            "id = ?",
                                            new String[]{String.valueOf(pharmacyId)},
                                            null);

                                    if (pharmacyCursor != null && pharmacyCursor.moveToFirst()) { // Update pharmacy
                                        // Build a ContentValues object containing the data to be updated
                                        ContentValues values = new ContentValues();

                                        values.put("township_id", pharmacyCommuneId);
                                        values.put("township", pharmacyCommune);
                                        values.put("lat", latitude);
                                        values.put("lng", longitude);
                                        values.put("name", pharmacyName);
                                        values.put("city", pharmacyCity);

                                        if (!pharmacyAddress.isEmpty())
                                            values.put("address", pharmacyAddress);

                                        if (!pharmacyContacts.isEmpty())
                                            values.put("contacts", pharmacyContacts);

                                        // Update the pharmacy row in the table
                                        getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI,
                                                values,
                                                "id = ?",
                                                new String[]{String.valueOf(pharmacyId)});
                                    } else { // Insert pharmacy
                                        // Build a ContentValues object containing the data to be inserted
                                        ContentValues values = new ContentValues();

                                        values.put("id", pharmacyId);
                                        values.put("township_id", pharmacyCommuneId);
                                        values.put("township", pharmacyCommune);
                                        values.put("lat", latitude);
                                        values.put("lng", longitude);
                                        values.put("name", pharmacyName);
                                        values.put("status", 0);
                                        values.put("city", pharmacyCity);
                                        values.put("coupons", "");  // Set empty string

                                        if (!pharmacyAddress.isEmpty())
                                            values.put("address", pharmacyAddress);

                                        if (!pharmacyContacts.isEmpty())
                                            values.put("contacts", pharmacyContacts);

                                        getContentResolver().insert(ProviderContract.PharmacyTable.CONTENT_URI, values);
                                    }

                                    if (pharmacyCursor != null) {
                                        pharmacyCursor.close();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "delete":
                        if (data.containsKey("data")) {
                            String pharmacyDataJson = data.getOrDefault("data", null);
                            try {
                                JSONObject pharmacyDataObject = new JSONObject(pharmacyDataJson);
                                // Only the id is read; every other field in the data is ignored. A
                                // missing or non-positive id deletes nothing.
                                int pharmacyId = Integer.parseInt(pharmacyDataObject.optString("IDPHARMACIE", "0"));

                                if (pharmacyId > 0) {
                                    getContentResolver().delete(ProviderContract.PharmacyTable.CONTENT_URI,
                                            "id = ?",
                                            new String[]{String.valueOf(pharmacyId)});
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Any other type value is ignored.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Enqueues the coupon fetch under its own unique name. With KEEP, a call made while one is
     * pending or running has no effect. Both the download and subscribed branches reach here with
     * the network constraints built in onMessageReceived.
     */
    public final void scheduleCouponsWork(Constraints constraints) {
        // Create a one-time work request for preloading coupons
        OneTimeWorkRequest getCouponsWorkRequest = new OneTimeWorkRequest.Builder(GetCouponsWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_GetCouponsWorker", ExistingWorkPolicy.KEEP, getCouponsWorkRequest);
    }

    /**
     * Same pattern for drugs. Its unique name differs from the coupon work, so neither request
     * blocks the other.
     */
    public final void scheduleDrugsWork(Constraints constraints) {
        // Create a one-time work request for preloading drugs
        OneTimeWorkRequest getDrugsWorkRequest = new OneTimeWorkRequest.Builder(GetDrugsWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_GetDrugsWorker", ExistingWorkPolicy.KEEP, getDrugsWorkRequest);
    }

    /**
     * Schedule pharmacies on call work.
     *
     * @param constraints Constraints to specify when the work should be run
     */
    public final void schedulePharmaciesOnCallWork(Constraints constraints) {
        // Create a one-time work request for preloading pharmacies on call
        OneTimeWorkRequest getOncallWorkRequest = new OneTimeWorkRequest.Builder(GetPharmaciesOnCallWorker.class)
                .setConstraints(constraints)
                .build();
        // This unique name is distinct from the other three, so on-call fetches are deduplicated
        // only against each other.
        WorkManager.getInstance(this).enqueueUniqueWork("com.telnolin.cinetcore.pharmacy.ci_GetPharmaciesOnCallWork", ExistingWorkPolicy.KEEP, getOncallWorkRequest);
    }

}

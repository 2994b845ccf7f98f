/*
 * Runs a background download chain that refreshes township, pharmacy and on-call data from the
 * server into local content-provider tables. doWork fetches townships and then returns
 * fetchPharmacies, which returns fetchConfig, which returns fetchPharmaciesOnCall, so the first
 * failing stage ends the chain and its result becomes the worker's result. Each stage writes a 1
 * or 0 progress flag to default shared preferences, and a failure also clears the flags of the
 * stages after it. One notification with id 4 is posted at the start, and each stage rewrites it
 * through updateNotification. The notification fields and api are assigned in doWork, so the later
 * stages only work once doWork has run.
 */
package com.telnolin.cinetcore.pharmacy.ci.workers;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.pharmacy.ui.PharmacyApi;
import okhttp3.OkHttpClient;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;
import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;
import com.telnolin.cinetcore.pharmacy.ci.models.Pharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacyOnCall;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseTownship;
import com.telnolin.cinetcore.pharmacy.ci.models.Township;

import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class GetTownshipsWorker extends Worker
{
	public final Context context;

	/**
	 * Both are assigned in doWork; updateNotification reads them, so calling it before doWork
	 * throws a NullPointerException.
	 */
	public NotificationCompat.Builder notificationBuilder;
	public NotificationManager  notificationManager;

	/**
	 * Built once in doWork and reused by every later stage, so all four requests share the same
	 * OkHttp client and base URL.
	 */
	public PharmacyApi api;


	public GetTownshipsWorker(Context context, WorkerParameters params)
	{
		super(context, params);
		this.context = context;
	}


	@Override
	public final Result doWork()
	{
		// Create a pending intent to launch the activity
		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_ONE_SHOT gives an intent that can be sent once; tapping the
		// notification opens SplashActivity, and CLEAR_TOP removes activities above it if it is
		// already in the task.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
			0 /* Request code */, intent,
			PendingIntent.FLAG_ONE_SHOT);


		// Get the notification manager
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Devices on Android O or later post through the "update_content" channel. Older devices
		// use an empty channel id, the default sound, vibration and lights and a raised priority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelId  = "update_content";

			notificationBuilder = new NotificationCompat.Builder(context, channelId);
			notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
			notificationBuilder.setContentTitle("Pharmacy CI");
			notificationBuilder.setContentText(context.getString(R.string.download_townships));
			notificationBuilder.setAutoCancel(true);
			// Ongoing keeps the user from swiping the notification away while the download runs;
			// updateNotification turns this off once a stage reports its outcome.
			notificationBuilder.setOngoing(true);
			notificationBuilder.setContentIntent(pendingIntent);
		} else {
			notificationBuilder = new NotificationCompat.Builder(context, "");
			notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
			notificationBuilder.setContentTitle("Pharmacy CI");
			notificationBuilder.setContentText(context.getString(R.string.download_townships));
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
			// High priority on devices without notification channels
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			notificationBuilder.setContentIntent(pendingIntent);
		}

		// Id 4 is also used by updateNotification, so each later status message replaces this
		// notification instead of adding a new one.
		notificationManager.notify(4, notificationBuilder.build());


		// Configure de HTTP client
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		TimeUnit unit = TimeUnit.MINUTES;
		// Connect and read each allow three minutes; a request that stalls past that surfaces as
		// an IOException, which the catch below handles.
		clientBuilder.connectTimeout(3, unit);
		clientBuilder.readTimeout(3, unit);
		OkHttpClient client = clientBuilder.build();

		// Configure the API
		Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		retrofitBuilder.baseUrl(context.getString(R.string.base_url));
		retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
		retrofitBuilder.client(client);
		api = retrofitBuilder.build().create(PharmacyApi.class);


		// execute() blocks the calling thread, which is allowed here because WorkManager runs
		// doWork off the main thread.
		try
		{
			// Execute the API call
			Response<ResponseTownship> response = api.fetchTownships("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();

			// Non-2xx HTTP status; the code and reason phrase are logged before failing.
			if(!response.isSuccessful())
			{
				Log.e("GetTownshipsWorker", response.code() + " " + response.message());

				// Passing 0 also zeroes the pharmacies and on-call flags, since those stages
				// depend on the townships being present.
				setTownshipsFetched(0);
				updateNotification(context.getString(R.string.download_townships_error));

				return Result.failure();
			}

			ResponseTownship serverResponse = response.body();

			if(serverResponse == null)
			{
				setTownshipsFetched(0);
				updateNotification(context.getString(R.string.download_townships_error));

				return Result.failure();
			}

			// A payload value of 1 means success; any other value is treated as a server-side
			// error whose text is shown to the user only when it contains "Aucun", otherwise the
			// generic error string is used.
			if(serverResponse.response != 1)
			{
				Log.e("GetTownshipsWorker", serverResponse.error);

				setTownshipsFetched(0);
				if(serverResponse.error.contains("Aucun"))
					updateNotification(serverResponse.error);
				else
					updateNotification(context.getString(R.string.download_townships_error));

				return Result.failure();
			}

			// Recherche de chaque Township dans les données renvoyées
			List<Township> townships = serverResponse.townships;

			// Si aucune commune n'a été trouvée
			if(townships.size() == 0)
			{
				// An empty list counts as failure; because the delete comes later, the township
				// rows already stored are left untouched.
				setTownshipsFetched(0);
				updateNotification(context.getString(R.string.download_townships_error));

				return Result.failure();
			}

			// Insère les données dans la base de données
			Vector<ContentValues> vValues = new Vector<>(townships.size());

			for(Township township : townships)
			{
				ContentValues contentValues = new ContentValues();

				contentValues.put("id",      township.id);
				contentValues.put("name",    township.name);
				contentValues.put("city_id", township.city_id);

				vValues.add(contentValues);
			}

			// A null selection deletes every row, so after the insert the table holds exactly the
			// server's list; the delete waits until all values are built, so earlier failures
			// leave the old rows in place.
			context.getContentResolver().delete(ProviderContract.TownshipTable.CONTENT_URI, null, null);

			// bulkInsert takes an array, so the Vector is copied into one sized to match.
			ContentValues[] cValues = new ContentValues[vValues.size()];
			vValues.toArray(cValues);

			int count = context.getContentResolver().bulkInsert(ProviderContract.TownshipTable.CONTENT_URI, cValues);

			// The provider's reported insert count must equal the rows sent; for example 120
			// townships with 118 reported inserted fails the worker and zeroes the flags.
			if(count != vValues.size())
			{
				setTownshipsFetched(0);
				updateNotification(context.getString(R.string.download_townships_error));

				return Result.failure();
			}

			// Communes téléchargées avec succès
			setTownshipsFetched(1);
			updateNotification(context.getString(R.string.download_townships_success));

			// Townships are stored and flagged before this call, so a later failure leaves the
			// townships flag at 1.
			return fetchPharmacies();
		}
		catch (IOException e)
		{
			Log.e("GetTownshipsWorker", e.getLocalizedMessage());

			setTownshipsFetched(0);
			updateNotification(context.getString(R.string.unknown_error));

			return Result.failure();
		}
	}


	/**
	 * Second stage, with the same checks as the township stage; setPharmaciesFetched(0) clears the
	 * pharmacies and on-call flags but keeps the townships flag, because townships are already
	 * stored.
	 */
	public final Result fetchPharmacies()
	{
		try
		{
			// Execute the API call
			Response<ResponsePharmacy> response = api.fetchPharmacies("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();

			if(!response.isSuccessful())
			{
				Log.e("GetTownshipsWorker", response.code() + " " + response.message());

				setPharmaciesFetched(0);
				updateNotification(context.getString(R.string.download_pharmacies_error));

				return Result.failure();
			}

			ResponsePharmacy serverResponse = response.body();

			if(serverResponse == null)
			{
				setPharmaciesFetched(0);
				updateNotification(context.getString(R.string.download_pharmacies_error));

				return Result.failure();
			}

			if(serverResponse.response != 1)
			{
				Log.e("GetTownshipsWorker", serverResponse.error);

				setPharmaciesFetched(0);
				if(serverResponse.error.contains("Aucun"))
					updateNotification(serverResponse.error);
				else
					updateNotification(context.getString(R.string.download_pharmacies_error));

				return Result.failure();
			}

			// Recherche de chaque Pharmacy dans les données renvoyées
			List<Pharmacy> pharmacies = serverResponse.pharmacies;

			// Si aucune pharmacie n'a été trouvée
			if(pharmacies.size() == 0)
			{
				setPharmaciesFetched(0);
				updateNotification(context.getString(R.string.download_pharmacies_error));

				return Result.failure();
			}

			// Insère les données dans la base de données
			Vector<ContentValues> vValues = new Vector<>(pharmacies.size());

			for(Pharmacy pharmacy : pharmacies)
			{
				ContentValues contentValues = new ContentValues();

				// These keys are passed to the provider as column names, so they must match the
				// pharmacy table's columns.
				contentValues.put("id",          pharmacy.id);
				contentValues.put("name",        pharmacy.name);
				contentValues.put("lat",         pharmacy.lat);
				contentValues.put("lng",         pharmacy.lng);
				contentValues.put("address",     pharmacy.address);
				contentValues.put("contacts",    pharmacy.contacts);
				contentValues.put("township",    pharmacy.township);
				contentValues.put("city",        pharmacy.city);
				contentValues.put("coupons",     pharmacy.coupons);
				contentValues.put("township_id", pharmacy.township_id);

				vValues.add(contentValues);
			}

			// Replacing all pharmacy rows also resets any on-call status set by an earlier run,
			// which is why the on-call stage runs after this one.
			context.getContentResolver().delete(ProviderContract.PharmacyTable.CONTENT_URI, null, null);

			ContentValues[] cValues = new ContentValues[vValues.size()];
			vValues.toArray(cValues);

			int count = context.getContentResolver().bulkInsert(ProviderContract.PharmacyTable.CONTENT_URI, cValues);

			if(count != vValues.size())
			{
				setPharmaciesFetched(0);
				updateNotification(context.getString(R.string.download_pharmacies_error));

				return Result.failure();
			}

			// Pharmacies téléchargées avec succès
			setPharmaciesFetched(1);
			updateNotification(context.getString(R.string.download_pharmacies_success));

			return fetchConfig();
		}
		catch (IOException e)
		{
			Log.e("GetTownshipsWorker", e.getLocalizedMessage());

			setPharmaciesFetched(0);
			updateNotification(context.getString(R.string.unknown_error));

			return Result.failure();
		}
	}


	/**
	 * Third stage: fetches the server config only to read its pharma value, which is passed on as
	 * the version to save. Failures here reset only the on-call flag, since townships and
	 * pharmacies are already stored.
	 */
	public final Result fetchConfig()
	{
		try
		{
			// Execute the API call
			Response<ResponseConfig> response = api.getConfig("v2").execute();

			if(!response.isSuccessful())
			{
				Log.e("GetTownshipsWorker", response.code() + " " + response.message());

				resetPharmaciesOnCallFetched();
				updateNotification(context.getString(R.string.download_pharmacies_on_call_error));

				return Result.failure();
			}

			ResponseConfig serverResponse = response.body();

			if(serverResponse == null)
			{
				resetPharmaciesOnCallFetched();
				updateNotification(context.getString(R.string.download_pharmacies_on_call_error));

				return Result.failure();
			}

			if(serverResponse.response != 1)
			{
				Log.e("GetTownshipsWorker", serverResponse.error);

				resetPharmaciesOnCallFetched();
				updateNotification(context.getString(R.string.download_pharmacies_on_call_error));

				return Result.failure();
			}

			// pharma arrives as a string and must hold a decimal integer, for example "7" becomes
			// version 7.
			return fetchPharmaciesOnCall(Integer.parseInt(serverResponse.pharma));
		}
		catch (IOException e)
		{
			Log.e("GetTownshipsWorker", e.getLocalizedMessage());

			resetPharmaciesOnCallFetched();
			updateNotification(context.getString(R.string.unknown_error));

			return Result.failure();
		}
	}


	/**
	 * Last stage: marks which stored pharmacies are on call and saves the period data. The version
	 * argument is not sent to the server; it is saved to preferences only once the on-call rows
	 * are updated.
	 */
	public final Result fetchPharmaciesOnCall(int version)
	{
		try
		{
			// Execute the API call
			Response<ResponsePharmacyOnCall> response = api.fetchPharmaciesOnCall("v2", "com.telnolin.cinetcore.pharmacy.ci").execute();

			if(!response.isSuccessful())
			{
				Log.e("GetTownshipsWorker", response.code() + " " + response.message());

				resetPharmaciesOnCallFetched();
				updateNotification(context.getString(R.string.download_pharmacies_on_call_error));

				return Result.failure();
			}

			ResponsePharmacyOnCall serverResponse = response.body();

			if(serverResponse == null)
			{
				resetPharmaciesOnCallFetched();
				updateNotification(context.getString(R.string.download_pharmacies_on_call_error));

				return Result.failure();
			}

			if(serverResponse.response != 1)
			{
				Log.e("GetTownshipsWorker", serverResponse.error);

				resetPharmaciesOnCallFetched();
				// Server errors that contain "Aucun" or "Veuillez" are shown verbatim; others use
				// the generic on-call error string.
				if(serverResponse.error.contains("Aucun") || serverResponse.error.contains("Veuillez"))
					updateNotification(serverResponse.error);
				else
					updateNotification(context.getString(R.string.download_pharmacies_on_call_error));

				return Result.failure();
			}

			// Recherche de chaque Pharmacy dans les données renvoyées
			List<Pharmacy> pharmacies = serverResponse.pharmacies;

			// Si aucune pharmacie n'a été trouvée
			if(pharmacies.size() == 0)
			{
				resetPharmaciesOnCallFetched();
				updateNotification(context.getString(R.string.download_pharmacies_on_call_error));

				return Result.failure();
			}


			// First every pharmacy row gets status 0, then each returned id gets status 1; for
			// example ids 5 and 9 in the response leave those two rows at 1 and all others at 0.
			// An id missing from the table updates no rows and raises no error.
			ContentValues contentValues = new ContentValues();
			contentValues.put("status", 0);
			context.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI,
				contentValues, null, null);

			// One status-1 value set is reused for every per-id update below.
			contentValues = new ContentValues();
			contentValues.put("status", 1);

			for(Pharmacy pharmacy : pharmacies)
			{
				context.getContentResolver().update(ProviderContract.PharmacyTable.CONTENT_URI,
					contentValues, "id = ?",
					new String[] { String.valueOf(pharmacy.id) });
			}

			// Period text, begin and end come straight from the response; the config version and
			// the on-call flag of 1 are written in the same edit, so they are committed together.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();

			// Enregistrement des préférences
			editor.putString(context.getString(R.string.pref_key_period), serverResponse.period);
			editor.putString(context.getString(R.string.pref_key_begin),  serverResponse.begin);
			editor.putString(context.getString(R.string.pref_key_end),    serverResponse.end);
			editor.putInt(context.getString(R.string.pref_key_version_pharmacies), version);
			editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 1);
			// apply() writes to disk in the background; the in-memory preferences reflect the new
			// values immediately.
			editor.apply();

			// Pharmacies on call downloaded with success
			updateNotification(context.getString(R.string.download_pharmacies_on_call_success));

			// Success is only reached when all four stages have completed, so this is the only
			// path returning Result.success().
			return Result.success();
		}
		catch (IOException e)
		{
			Log.e("GetTownshipsWorker", e.getLocalizedMessage());

			resetPharmaciesOnCallFetched();
			updateNotification(context.getString(R.string.unknown_error));

			return Result.failure();
		}
	}


	/**
	 * Turns ongoing off so that the status message can be dismissed; it replaces the same id.
	 */
	public final void updateNotification(String message)
	{
		notificationBuilder.setContentText(message);
		notificationBuilder.setOngoing(false);
		notificationManager.notify(4, notificationBuilder.build());
	}


	/**
	 * Writes the townships flag; a 0 also zeroes both downstream flags, while a 1 leaves them for
	 * the later stages to set.
	 */
	public final void setTownshipsFetched(int fetched)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(context.getString(R.string.pref_key_townships_fetched), fetched);

		if(fetched == 0)
		{
			editor.putInt(context.getString(R.string.pref_key_pharmacies_fetched), fetched);
			editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), fetched);
		}

		editor.apply();
	}


	/**
	 * Writes the pharmacies flag; a 0 also zeroes the on-call flag, a 1 leaves it for the on-call
	 * stage.
	 */
	public final void setPharmaciesFetched(int fetched)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(context.getString(R.string.pref_key_pharmacies_fetched), fetched);

		if(fetched == 0)
			editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), fetched);

		editor.apply();
	}


	/**
	 * Only clears the on-call flag; its success value of 1 is written inside fetchPharmaciesOnCall
	 * along with the period data.
	 */
	public final void resetPharmaciesOnCallFetched()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(context.getString(R.string.pref_key_pharmacies_on_call_fetched), 0);

		editor.apply();
	}
}

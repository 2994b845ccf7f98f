/*
 * Click handler that opens the system settings page for the app package named in the intent data.
 */
package app.pharmacy.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.MainActivity;

public final class OpenSettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public OpenSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Opens the system "app details" screen for this application
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package name is a fixed string rather than read from the context, so it must be kept
        // equal to the installed package name.
        intent.setData(Uri.fromParts("package", "com.telnolin.cinetcore.pharmacy.ci", null));
        // NEW_TASK lets the settings screen start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}

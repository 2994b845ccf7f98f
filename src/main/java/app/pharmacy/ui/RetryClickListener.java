/*
 * Click handler that restarts the splash activity's data loading by calling its loadData method
 * again.
 */
package app.pharmacy.ui;

import android.view.View;

import com.telnolin.cinetcore.pharmacy.ci.SplashActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final SplashActivity activity;

    public RetryClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.loadData();
    }
}

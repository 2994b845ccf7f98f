/*
 * Builds the privacy policy screen through its whole lifecycle and checks it in one pass: the
 * action bar shows the up arrow, the web view last loaded the policy page, and the parent intent
 * that up uses names MainActivity.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the privacy policy screen. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void showsToolbarWithUpAndLoadsThePolicyPage() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();

        ActionBar actionBar = activity.getSupportActionBar();
        // The display options are masked with DISPLAY_HOME_AS_UP, so a non-zero result means the
        // up flag is set whatever other options are on.
        assertNotEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("https://app-host.example/confidentialite.html", shadowOf(activity.webView).getLastLoadedUrl());

        // Up leads back to the home screen.
        assertEquals(MainActivity.class.getName(),
                activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}

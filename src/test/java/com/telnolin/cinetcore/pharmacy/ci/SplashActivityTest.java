package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.count;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.pref;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: what SplashActivity downloads before the home screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    private static Intent launch(SplashActivity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartDownloadsTownshipsPharmaciesAndOnCallListThenOpensHome() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = launch(activity);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, count(ProviderContract.TownshipTable.CONTENT_URI));
        assertEquals(10, count(ProviderContract.PharmacyTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_townships_fetched));
        assertEquals(1, pref(R.string.pref_key_pharmacies_fetched));
        assertEquals(1, pref(R.string.pref_key_pharmacies_on_call_fetched));
        assertFalse(TestSupport.prefs().getString(activity.getString(R.string.pref_key_period), "").isEmpty());
    }
}

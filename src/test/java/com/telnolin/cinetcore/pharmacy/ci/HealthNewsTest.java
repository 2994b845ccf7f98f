/*
 * Drives the health news screen opened from the drawer's news item against the test server, and
 * checks the three ways a tapped item is handled. An item with neither link nor body shows a
 * toast, an item with a link starts a browser view intent, and an item with a body replaces the
 * content with a HealthInfoFragment. The rows arrive asynchronously, so the list is used only
 * after waitFor sees all four.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.CouponsTest.content;
import static com.telnolin.cinetcore.pharmacy.ci.CouponsTest.open;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.pharmacy.HealthInfoFragment;

/** Job 9: health news, from BaseDrawerActivity's nav_infos. */
@RunWith(RobolectricTestRunner.class)
public class HealthNewsTest {

    @Before
    public void setUp() {
        // The server is set up before the screen is opened, so the download the screen starts has
        // something to answer it.
        TestSupport.server();
    }

    @Test
    public void downloadedNewsOpenTheirUrlTheirDetailsOrATellingToast() {
        BaseDrawerActivity activity = open(R.id.nav_infos);
        ListView infos = content(activity).getView().findViewById(R.id.infos);
        // Clicking before the count reaches 4 would hit an adapter that is still empty or only
        // partly filled.
        waitFor(() -> infos.getCount() == 4);

        // Newest first: 4 has neither url nor content, 3 has content, 1 has a url.
        infos.performItemClick(null, 0, infos.getItemIdAtPosition(0));
        assertEquals("Aucun détail disponible", ShadowToast.getTextOfLatestToast());
        // Position 3 is the oldest item, the one with a link, so the click records a view intent
        // instead of opening a screen.
        infos.performItemClick(null, 3, infos.getItemIdAtPosition(3));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.who.int/fr/news-room/fact-sheets/detail/malaria", view.getDataString());

        infos.performItemClick(null, 1, infos.getItemIdAtPosition(1));
        // The body item swaps the content fragment in a transaction, so the test polls for the new
        // fragment before reading its views.
        waitFor(() -> content(activity) instanceof HealthInfoFragment);
        TextView title = content(activity).getView().findViewById(R.id.details_health_infos_title);
        waitFor(() -> title.getText().toString().equals("Hydratation en saison sèche"));
    }
}

/*
 * Drives the search screen of BaseDrawerActivity, opened with the nav_search menu extra, over the
 * data OnCallPharmaciesTest.firstStart sets up. The tests check the result list, its summary
 * message, the call dialog, the details screen, back navigation and the on-call filter. search
 * fills the form and presses send, and the list helpers borrowed from OnCallPharmaciesTest then
 * read the rows back.
 */
package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.OnCallPharmaciesTest.click;
import static com.telnolin.cinetcore.pharmacy.ci.OnCallPharmaciesTest.list;
import static com.telnolin.cinetcore.pharmacy.ci.OnCallPharmaciesTest.text;
import static com.telnolin.cinetcore.pharmacy.ci.OnCallPharmaciesTest.texts;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 6: search a pharmacy (BaseDrawerActivity with menu = nav_search). */
@RunWith(RobolectricTestRunner.class)
public class SearchPharmacyTest {

    private static BaseDrawerActivity search(String township, String name) {
        OnCallPharmaciesTest.firstStart();
        Intent intent = new Intent(TestSupport.context(), BaseDrawerActivity.class).putExtra("menu", R.id.nav_search);
        // The menu extra picks which drawer screen the activity shows, here the search form.
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class, intent).setup().get();
        // At night and at weekends the on-call filter starts checked: begin from "all".
        ((RadioGroup) activity.findViewById(R.id.radiogroup)).check(R.id.all_radiobutton);
        ((TextView) activity.findViewById(R.id.township)).setText(township);
        ((TextView) activity.findViewById(R.id.pharmacy_name)).setText(name);
        // The search runs on send, so the filter, township and name must all be set before this
        // click.
        activity.findViewById(R.id.send).performClick();
        return activity;
    }

    @Test
    public void searchByTownshipAndNameListsRowsThenDetailsAndBack() {
        BaseDrawerActivity activity = search("yopougon", "niang");

        // The third argument is the expected number of rows: 1 for the single match of niang in
        // yopougon.
        ListView results = list(activity, R.id.results, 1);
        assertEquals(Arrays.asList("Pharmacie de Niangon"), texts(results, R.id.pharmacy));
        // The message repeats the query text as typed, in lower case, and uses the singular form
        // for one result.
        assertEquals("1 pharmacie « niang » trouvée à yopougon", text(activity, R.id.pharmacies_msg));

        // The row's call button opens the phone dialog with the row's numbers.
        results.getAdapter().getView(0, null, results).findViewById(R.id.call).performClick();
        // The dialog fragment is added asynchronously, so its tag is polled for before it is
        // dismissed to clear the way for the next step.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PhoneDialogFragment") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PhoneDialogFragment")).dismiss();

        // Clicking row 0 swaps in the details view. The wait needs both the view to exist and the
        // view to show the clicked pharmacy.
        click(results, 0);
        waitFor(() -> activity.findViewById(R.id.details_pharmacy_name) != null
                && text(activity, R.id.details_pharmacy_name).equals("Pharmacie de Niangon"));
        // Back returns to the search screen.
        activity.onBackPressed();
        // The township field coming back means the search form was restored, and the title reverts
        // to the search item's label.
        waitFor(() -> activity.findViewById(R.id.township) != null);
        assertEquals(activity.getString(R.string.nav_search), activity.getTitle().toString());
    }

    @Test
    public void onCallFilterKeepsOnlyThePharmaciesOnCall() {
        BaseDrawerActivity activity = search("Marcory", "");
        // Township only, with an empty name and the filter on all: both Marcory pharmacies are
        // expected, in this order.
        assertEquals(Arrays.asList("Pharmacie Zone 4", "Pharmacie d'Anoumabo"),
                texts(list(activity, R.id.results, 2), R.id.pharmacy));
        // With no name the message leaves out the quoted part and uses the plural form.
        assertEquals("2 pharmacies trouvées à Marcory", text(activity, R.id.pharmacies_msg));

        ((RadioGroup) activity.findViewById(R.id.radiogroup)).check(R.id.oncall_radiobutton);
        // Checking the on-call radio button re-filters the shown results without a new send. That
        // leaves one row and switches the message to the on-call wording.
        assertEquals(Arrays.asList("Pharmacie Zone 4"), texts(list(activity, R.id.results, 1), R.id.pharmacy));
        assertEquals("1 pharmacie de garde trouvée à Marcory", text(activity, R.id.pharmacies_msg));
    }
}

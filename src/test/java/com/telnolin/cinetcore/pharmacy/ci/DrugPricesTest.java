package com.telnolin.cinetcore.pharmacy.ci;

import static com.telnolin.cinetcore.pharmacy.ci.CouponsTest.content;
import static com.telnolin.cinetcore.pharmacy.ci.CouponsTest.open;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.pref;
import static com.telnolin.cinetcore.pharmacy.ci.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;

import app.pharmacy.DrugListFragment;

/** Job 8: drug prices, from BaseDrawerActivity's nav_drug, for a subscriber. */
@RunWith(RobolectricTestRunner.class)
public class DrugPricesTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void notFetchedDrugsAreDownloadedThenAFilteredDrugIsSharedWithItsPrice() {
        TestSupport.subscribe();
        BaseDrawerActivity activity = open(R.id.nav_drug);
        DialogFragment update = CouponsTest.dialog(activity, "UpdateDrugsFragment");
        waitFor(() -> update.getView().findViewById(R.id.success).getVisibility() == View.VISIBLE);
        assertEquals(1, pref(R.string.pref_key_drugs_fetched));
        assertEquals(2, pref(R.string.pref_key_version_drugs));
        update.dismiss();

        activity.selectMenuItem(activity.navigationView.getMenu().findItem(R.id.nav_drug));
        waitFor(() -> content(activity) instanceof DrugListFragment);
        View root = content(activity).getView();
        ListView drugs = root.findViewById(R.id.drugs);
        waitFor(() -> drugs.getCount() == 8);
        ((EditText) root.findViewById(R.id.inputSearch)).setText("smecta");
        waitFor(() -> drugs.getCount() == 1);

        drugs.performItemClick(null, 0, drugs.getItemIdAtPosition(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) CouponsTest.dialog(activity, "DrugDialogFragment").getDialog()).getListView().performItemClick(null, 0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Smecta, poudre orale - " + NumberFormat.getIntegerInstance().format(2800)
                + " F CFA \n\n Envoyé avec l'application Android Pharmacy CI", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

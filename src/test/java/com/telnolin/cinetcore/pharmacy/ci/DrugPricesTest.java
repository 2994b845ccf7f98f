/*
 * Follows the drug price screens of BaseDrawerActivity for a subscriber: the update dialog that
 * downloads drugs and stores version 2, the filtered list, and sharing a drug with its price. It
 * also covers an update dialog whose screen is recreated during a retry: the old dialog's answers
 * are dropped and the new dialog downloads again.
 */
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

import com.telnolin.cinetcore.pharmacy.ci.data.ProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        // Version 2 is the drugs version the server sends.
        assertEquals(1, pref(R.string.pref_key_drugs_fetched));
        assertEquals(2, pref(R.string.pref_key_version_drugs));
        update.dismiss();

        activity.selectMenuItem(activity.navigationView.getMenu().findItem(R.id.nav_drug));
        waitFor(() -> content(activity) instanceof DrugListFragment);
        View root = content(activity).getView();
        ListView drugs = root.findViewById(R.id.drugs);
        // All 8 drugs are listed before the filter text narrows them to 1.
        waitFor(() -> drugs.getCount() == 8);
        ((EditText) root.findViewById(R.id.inputSearch)).setText("smecta");
        waitFor(() -> drugs.getCount() == 1);

        drugs.performItemClick(null, 0, drugs.getItemIdAtPosition(0));
        // Idling shows DrugDialogFragment, and its first item shares the drug.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) CouponsTest.dialog(activity, "DrugDialogFragment").getDialog()).getListView().performItemClick(null, 0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The price is formatted with the default locale's integer format, so the grouping
        // separator in 2800 depends on the locale.
        assertEquals("Smecta, poudre orale - " + NumberFormat.getIntegerInstance().format(2800)
                + " F CFA \n\n Envoyé avec l'application Android Pharmacy CI", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anUpdateScreenLeftWhileItDownloadsDropsItsAnswersAndTheRecreatedOneDownloads() {
        TestSupport.subscribe();
        // The imports run on the thread that starts them, so a crash in one fails the test as it ends the app.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Failing "config2" ends the drugs update with an error, which makes the dialog
        // cancelable.
        TestSupport.server().failing.add("config2");
        ActivityController<BaseDrawerActivity> controller;
        try {
            controller = Robolectric.buildActivity(BaseDrawerActivity.class,
                    new Intent(TestSupport.context(), BaseDrawerActivity.class).putExtra("menu", R.id.nav_drug)).setup();
            waitFor(() -> CouponsTest.dialog(controller.get(), "UpdateDrugsFragment").isCancelable());
        } finally {
            TestSupport.server().failing.clear();
        }
        // A retry, and the screen turns while that download is on its way.
        CouponsTest.dialog(controller.get(), "UpdateDrugsFragment").getView().findViewById(R.id.retry).performClick();
        // The activity is recreated while the retried download is still running.
        controller.recreate();

        DialogFragment update = CouponsTest.dialog(controller.get(), "UpdateDrugsFragment");
        // The recreated dialog runs its own download to success, storing 8 drugs and setting the
        // flag to 1.
        waitFor(() -> update.getView().findViewById(R.id.success).getVisibility() == View.VISIBLE);
        assertEquals(8, TestSupport.count(ProviderContract.DrugTable.CONTENT_URI));
        assertEquals(1, pref(R.string.pref_key_drugs_fetched));
    }
}

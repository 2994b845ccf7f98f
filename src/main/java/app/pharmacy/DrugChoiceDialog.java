/*
 * Shows a list dialog whose entries come from the select_drug_array resource, for the drug passed
 * in the "drug" argument. The host context must implement DrugChoiceListener, which onAttach
 * checks, and item clicks go to a ConfirmClickListener built around this fragment.
 */
package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;

public class DrugChoiceDialog extends AppCompatDialogFragment {

    public DrugChoiceListener listener;
    public Drug selectedDrug;

    public interface DrugChoiceListener {
        void onDrugChosen(Drug drug, int action);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host lacks the interface, so listener is
        // non-null from attach until onDetach clears it.
        if (context instanceof DrugChoiceListener) {
            this.listener = (DrugChoiceListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDrugDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, or no "drug" key, selectedDrug stays null.
        Bundle args = this.getArguments();
        if (args != null) {
            this.selectedDrug = args.getParcelable("drug");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clears the host reference set in onAttach so it is not kept.
        this.listener = null;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder;
        builder = new androidx.appcompat.app.AlertDialog.Builder(this.getContext());
        ConfirmClickListener okListener = new ConfirmClickListener(this);
        // setItems makes a plain list with no buttons; tapping an item dismisses the dialog and
        // passes the item's index to okListener.
        builder.setItems(R.array.select_drug_array, okListener);
        return builder.create();
    }

}

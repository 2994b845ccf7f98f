package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import com.telnolin.cinetcore.pharmacy.ci.R;
import com.telnolin.cinetcore.pharmacy.ci.models.Drug;

/**
 * Dialog listing the actions from R.array.select_drug_array for the drug given in the "drug"
 * argument. The chosen action goes back to the host through DrugChoiceListener.
 */
public class DrugChoiceDialog extends f.u_2 {

    public DrugChoiceListener listener;
    public Drug selectedDrug;

    public interface DrugChoiceListener {
        void onDrugChosen(Drug drug, int action);
    }

    @Override
    public final void K(Context context) {
        super.K(context);
        // The host context must implement DrugChoiceListener. Any other host fails here with a
        // RuntimeException.
        if (context instanceof DrugChoiceListener) {
            this.listener = (DrugChoiceListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDrugDialogFragmentInteractionListener");
        }
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        Bundle args = this.B;
        // Without arguments, selectedDrug stays null.
        if (args != null) {
            this.selectedDrug = args.getParcelable("drug");
        }
    }

    @Override
    public final void P() {
        super.P();
        // Clears the host reference set in K so it is not kept.
        this.listener = null;
    }

    @Override
    public final Dialog r0() {
        androidx.appcompat.app.b_2.a_2 builder;
        builder = new androidx.appcompat.app.b_2.a_2(this.q());
        ConfirmClickListener okListener = new ConfirmClickListener(this);
        AlertController.b_2 params = builder.a;
        params.m = params.a.getResources().getTextArray(R.array.select_drug_array);
        builder.a.o = okListener;
        return builder.a();
    }

}

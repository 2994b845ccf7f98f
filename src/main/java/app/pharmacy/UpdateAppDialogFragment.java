/*
 * Alert dialog offering an app update, with a download button wired to DownloadClickListener and a
 * cancel button wired to ExitDialogListener. The "force_update" argument, read in onCreate, makes
 * the dialog non-cancelable when true; when the argument is absent it defaults to false. The host
 * activity must implement UpdateAppListener, held in listener from onAttach to onDetach so
 * DownloadClickListener can read it.
 */
package app.pharmacy;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.telnolin.cinetcore.pharmacy.ci.R;

public class UpdateAppDialogFragment extends AppCompatDialogFragment {

    UpdateAppListener listener;
    boolean forceUpdate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UpdateAppListener) {
            this.listener = (UpdateAppListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUpdateAppDialogFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            forceUpdate = args.getBoolean("force_update");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // onCreateDialog runs after onCreate, so forceUpdate already holds the argument here.
        setCancelable(!forceUpdate);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Mise à jour disponible")
                .setMessage(R.string.dialog_update_app)
                .setPositiveButton(R.string.download, new DownloadClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, new ExitDialogListener(this));
        return builder.create();
    }

    public interface UpdateAppListener {
        void onUpdateDownload();
    }
}

/*
 * Shows a one-button notice using either a top-up or a remittance layout, chosen by the "type"
 * argument. The OK press is reported to the hosting activity, which onAttach casts to
 * OnDialogDismissListener.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import mobile.app.wasabee.R;
import mobile.app.wasabee.listener.OnDialogDismissListener;

public class TopUpSubmissionDialogFragment extends DialogFragment {
    public final static String DIALOG_TAG    = "TopUpSubmissionDialogFragment";
    private Button                  positiveBtn;

    private OnDialogDismissListener mDialogDismissListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays empty when no arguments were given, which selects the remittance layout below.
        String type = "";
        if(getArguments() != null) {
            type = getArguments().getString("type");
        }
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view;
        // Only the exact value "topup" picks the top-up layout; any other value, such as
        // "remittance" or "", picks the remittance one.
        if(type.equals("topup")){
            view = inflater.inflate(R.layout.dialog_topup_submission, null);

        }else{
            view = inflater.inflate(R.layout.dialog_remittance_submission, null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mDialogDismissListener.onDialogPositiveButtonPressed(TopUpSubmissionDialogFragment.class);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // The button is available only after show(), which is why it is colored here.
        positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The host activity must implement OnDialogDismissListener; unlike the phone dialogs, no
        // target fragment is used.
        mDialogDismissListener = (OnDialogDismissListener)activity;
    }
}

/*
 * Shows a dialog with the verification title and message and two buttons: one opens the
 * registration screen and the other dismisses the prompt. The positive button starts
 * RegistrationActivityNew from the hosting activity, and the negative button cancels the dialog.
 * onAttach stores the host activity as an OnDialogDismissListener.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.RegistrationActivityNew;
import mobile.app.wasabee.listener.OnDialogDismissListener;

public class VerificationDialogFragment extends DialogFragment {

    //wasabee dialog tag
    public final static String DIALOG_TAG       = "VerificationDialogFragment";

    private Button positiveBtn;
    private Button negativeBtn;
    private OnDialogDismissListener onDialogDismissListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dialog_verification_title));
        builder.setMessage(getResources().getString(R.string.dialog_verification_message));
        builder.setPositiveButton(
                getResources().getString(R.string.registration_activity_register_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The registration screen is opened with an explicit intent built from the
                        // host activity, and this choice is not reported through the listener.
                        Intent registrationIntent = new Intent(getActivity(), RegistrationActivityNew.class);
                        startActivity(registrationIntent);
                    }
                }
        ).setNegativeButton(
                getResources().getString(R.string.dialog_not_now_button_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() takes the dialog's cancel path, so the DialogFragment's
                        // onCancel runs before the dialog is dismissed.
                        getDialog().cancel();
                    }
                }
        );

        AlertDialog dialog = builder.create();
        // show() must run before getButton, which returns the buttons only once the dialog has
        // been created on screen.
        dialog.show();
        positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));
        negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The host activity must implement OnDialogDismissListener; otherwise attaching throws
        // ClassCastException.
        onDialogDismissListener = (OnDialogDismissListener) activity;

    }
}

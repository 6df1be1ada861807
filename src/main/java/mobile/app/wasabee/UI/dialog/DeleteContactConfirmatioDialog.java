/*
 * Asks the user to confirm deleting a contact. The message text is drawn entirely in a fixed grey.
 * OK reports the positive choice to the host activity, which onAttach casts to
 * OnDialogDismissListener. Cancel only dismisses and never notifies the listener, so the host
 * learns of nothing unless OK is pressed.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import mobile.app.wasabee.R;
import mobile.app.wasabee.listener.OnDialogDismissListener;

/**
 * Class represents delete contacts confirmation dialog window
 */

public class DeleteContactConfirmatioDialog extends DialogFragment {

    /**
     * The tag string differs from the class name; callers must use this constant to find the
     * dialog.
     */
    public static final String DIALOG_TAG = "DeleteContactConfirmationDialog";

    private OnDialogDismissListener mOnDialogDismissListener;
    private Button positiveBtn;
    private Button negativeBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SpannableString messageSpan = new SpannableString(getActivity().getString(R.string.delete_contact_confiration_dialog_message));
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
        // The colour span runs from index 0 to the message length, covering the whole text. Flags
        // of 0 use the framework's default span behaviour.
        messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageSpan);
        builder.setPositiveButton(getActivity().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mOnDialogDismissListener.onDialogPositiveButtonPressed(DeleteContactConfirmatioDialog.class);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel closes the dialog without calling the listener, so the host gets no
                // negative callback.
                dialog.dismiss();
            }
        });
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Buttons exist only after show(), so it must run before getButton.
        dialog.show();

        positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        negativeBtn = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDialogDismissListener, or this cast throws at attach.
        mOnDialogDismissListener = (OnDialogDismissListener)activity;
    }
}

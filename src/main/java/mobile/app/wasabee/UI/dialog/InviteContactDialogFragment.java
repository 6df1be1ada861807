/*
 * Shows an invite-contact layout with OK and cancel buttons and forwards each press to the hosting
 * activity, identifying itself by this class. The activity becomes the listener in onAttach and
 * must implement OnDialogDismissListener. The buttons are tinted only after the dialog is shown,
 * because they exist only from that point.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import mobile.app.wasabee.R;
import mobile.app.wasabee.listener.OnDialogDismissListener;

public class InviteContactDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "InviteContactDialogFragment";



    private Button positiveBtn;
    private Button negativeBtn;



    /**
     * Set in onAttach; both click handlers call it without a null check.
     */
    private OnDialogDismissListener mOnDialogDismissListener;



    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_invite_contact, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);

        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                mOnDialogDismissListener.onDialogPositiveButtonPressed(InviteContactDialogFragment.class);
            }
        })
            .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancels before notifying, so the fragment's cancel path runs before the
                    // listener hears about the press; the positive button only notifies.
                    InviteContactDialogFragment.this.getDialog().cancel();
                    mOnDialogDismissListener.onDialogNegativeButtonPressed(InviteContactDialogFragment.class);
                }
            });




        AlertDialog dialog = builder.create();

        // getButton returns null until the dialog is shown, so this call must come before the
        // tinting below.
        dialog.show();

        positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));




        return dialog;
    }





    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }




}

/*
 * Asks the user to confirm blocking a user, with the user's name from the arguments put into an
 * HTML-formatted message. Yes reports to an OnDialogDismissListener, and No only dismisses.
 * onAttach picks the listener from the "type" argument: the host activity when the value is
 * "activity" in any case, otherwise the target fragment. Both argument keys must therefore be set
 * before the fragment is attached.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.widget.Button;

import mobile.app.wasabee.R;
import mobile.app.wasabee.listener.OnDialogDismissListener;

/**
 * Class represents block contact confirmation dialog window
 */

public class BlockContactConfirmationDialog extends DialogFragment {

    /**
     * Tag under which callers add or find this dialog in the fragment manager.
     */
    public static final String DIALOG_TAG = "BlockContactConfirmationDialog";

    public static final String USERNAME_EXTRA = "user";


    private OnDialogDismissListener mOnDialogDismissListener;
    private Button positiveBtn;
    private Button negativeBtn;
    private String mAttachedType;
    private String mUserName;
    /**
     * Argument key for the listener source: "activity" in any case selects the host activity, and
     * any other value selects the target fragment.
     */
    public static final String ATTACHED_TYPE = "type";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must exist. A missing name is formatted as the text "null" by
        // String.format.
        mUserName = getArguments().getString(USERNAME_EXTRA);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The name is put into the resource's format placeholder, and Html.fromHtml then turns any
        // markup in the resource into styled text.
        Spanned messageSpan = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.dialog_block_contact_confirmation), mUserName));


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.dialog_block_user_title))
                .setMessage(messageSpan);
        builder.setPositiveButton(getResources().getString(R.string.dialog_yes_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only the positive choice is reported. The AlertDialog closes itself after the
                // click, so the listener does not need to dismiss it.
                mOnDialogDismissListener.onDialogPositiveButtonPressed(BlockContactConfirmationDialog.class);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_no_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // The dialog is shown before the buttons are fetched, because AlertDialog buttons do not
        // exist until the dialog has been created by show().
        dialog.show();
        // Tapping outside does not close the dialog, so the user must press Yes or No.
        dialog.setCanceledOnTouchOutside(false);

        positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        negativeBtn = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttachedType = getArguments().getString(ATTACHED_TYPE);
        // equalsIgnoreCase is called on the argument directly, so the type key must be present.
        // The host activity must implement OnDialogDismissListener, or the cast throws.
        if (mAttachedType.equalsIgnoreCase("activity")) {
            mOnDialogDismissListener = (OnDialogDismissListener)activity;
        }else{
            // The fragment passed to setTargetFragment must implement the listener. Without a
            // target the listener is null when Yes is pressed.
            mOnDialogDismissListener = (OnDialogDismissListener)getTargetFragment();
        }
    }
}

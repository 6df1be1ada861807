/*
 * Asks the user to confirm unblocking a contact whose name comes from the arguments, and reports a
 * yes to a listener. onAttach picks that listener from the "type" argument, either the host
 * activity or the target fragment. onCreate reads the name, and onCreateDialog builds the
 * HTML-formatted message and the two buttons.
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

public class UnblockContactConfirmationDialog extends DialogFragment {

    public final static String DIALOG_TAG       = "UnblockContactConfirmationDialog";
    public final static String USERNAME_EXTRA   = "user";
    /**
     * The value "activity" routes callbacks to the host activity; any other value routes them to
     * the target fragment.
     */
    public final static String ATTACHED_TYPE    = "type";

    private OnDialogDismissListener         mOnDialogDismissListener;
    private String                          mUserName;
    private String                          mAttachedType;

    private Button                          positiveBtn;
    private Button                          negativeBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before the fragment is attached, since onAttach reads them
        // before this method runs.
        mUserName = getArguments().getString(USERNAME_EXTRA);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The user name fills the resource's format placeholder first, and the result is then
        // parsed as HTML, so markup in the resource becomes styling; with a format of "Unblock
        // <b>%s</b>?" and the name user1, user1 shows in bold.
        Spanned messageSpan = Html.fromHtml(String.format(
                getActivity().getResources().getString(R.string.dialog_unblock_contact_confirmation), mUserName));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.dialog_unblock_user_title))
                .setMessage(messageSpan);

        builder.setPositiveButton(getResources().getString(R.string.dialog_yes_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mOnDialogDismissListener.onDialogPositiveButtonPressed(UnblockContactConfirmationDialog.class);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_no_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // No is handled locally by closing the dialog; the listener hears only about yes.
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        // The buttons are read after show() because AlertDialog creates them only then.
        positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));
        negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;

    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mAttachedType = getArguments().getString(ATTACHED_TYPE);
        // The comparison ignores case, so "Activity" also selects the host activity; the
        // ATTACHED_TYPE argument must be present, and the chosen object must implement
        // OnDialogDismissListener or the cast throws.
        if( mAttachedType.equalsIgnoreCase("activity")){
            mOnDialogDismissListener = (OnDialogDismissListener)activity;
        } else {
            mOnDialogDismissListener = (OnDialogDismissListener) getTargetFragment();
        }
    }

}

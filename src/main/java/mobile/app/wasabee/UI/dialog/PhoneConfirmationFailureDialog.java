/*
 * Shows a dialog with the registration_sms_message_message text followed by the phone number from
 * the arguments, and reports both the yes and the edit button to the target fragment. onCreate
 * reads the number and onCreateDialog builds the text and buttons. onAttach takes the target
 * fragment as the OnDialogDismissListener that both click handlers call.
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

public class PhoneConfirmationFailureDialog extends DialogFragment {

    public final static String DIALOG_TAG            = "PhoneConfirmationFailureDialog";
    public final static String PHONE_FRAGMENT_EXTRA  = "phone";

    private OnDialogDismissListener         mOnDialogDismissListener;
    private String                          mPhoneNumber;

    private Button                          positiveBtn;
    private Button                          negativeBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before the fragment is created and must contain the
        // PHONE_FRAGMENT_EXTRA key.
        mPhoneNumber = getArguments().getString(PHONE_FRAGMENT_EXTRA);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SpannableString messageSpan =
                new SpannableString(getResources().getString(R.string.registration_sms_message_message) + "\n" + "\n" + mPhoneNumber);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
        messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.registration_sms_message_top))
                .setMessage(messageSpan);

        builder.setPositiveButton(getResources().getString(R.string.dialog_yes_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mOnDialogDismissListener.onDialogPositiveButtonPressed(PhoneConfirmationFailureDialog.class);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_edit_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both buttons go to the listener with this class, so the target fragment decides
                // what each answer leads to.
                mOnDialogDismissListener.onDialogNegativeButtonPressed(PhoneConfirmationFailureDialog.class);
            }
        });

        AlertDialog dialog = builder.create();
        // Taps outside the dialog do not cancel it, so the user answers with one of the two
        // buttons or the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        // The buttons exist only once the dialog is shown, so their text colors are set after
        // show().
        positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));
        negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The target fragment must implement OnDialogDismissListener, or the cast throws
        // ClassCastException; both click handlers depend on this field.
        mOnDialogDismissListener = (OnDialogDismissListener)getTargetFragment();
    }
}

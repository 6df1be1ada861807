/*
 * Shows a single-button informational message in a fixed text colour and tells the hosting
 * activity when OK is pressed. The colour comes from a ForegroundColorSpan laid over the whole
 * message rather than from a layout. The activity is stored as the listener in onAttach and must
 * implement OnDialogDismissListener.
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

public class MessageTypeSelectDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "messageTypeSelectDialog";

    private Button positiveBtn;


    private OnDialogDismissListener mOnDialogDismissListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SpannableString messageSpan;

                messageSpan = new SpannableString(getActivity().getString(R.string.message_select_dialog));

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
        // The span runs from 0 to the full length, so every character takes the colour; an empty
        // string gets a span that covers nothing.
        messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);




        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(messageSpan);

        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // There is no negative button, so this is the only event this dialog sends;
                // closing it with back sends nothing to the listener.
                mOnDialogDismissListener.onDialogPositiveButtonPressed(MessageTypeSelectDialogFragment.class);
            }
        });


        AlertDialog dialog = builder.create();

        // Shown here so that getButton below returns the created button instead of null.
        dialog.show();

        positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;
    }




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }


}

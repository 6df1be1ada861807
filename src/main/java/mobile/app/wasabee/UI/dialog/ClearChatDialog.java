/*
 * Lets the user delete a conversation's chat messages older than a chosen age. The conversation id
 * comes from the arguments, and Clear passes it with the chosen period to
 * WasabeeDatabaseOperations. The radio group's change listener stores the period in
 * mSelectedPeriod and enables Clear, which starts disabled. The dialog cannot be dismissed by
 * tapping outside.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.R;
import mobile.app.wasabee.listener.OnDialogDismissListener;

/**
 * Class represents clear chat dialog window
 */

public class ClearChatDialog extends DialogFragment {


    /**
     * Argument key for the conversation id as a String. It is read only when Clear is pressed.
     */
    public static final String CONVERSATION_ID_EXTRA = "ConversationIdExtra";
    public static final String DIALOG_TAG = "ClearChatDialog";

    /**
     * The period passed to the database delete call. The radio group below maps only the ten-day,
     * thirty-day and three-month buttons to a value.
     */
    public enum ChatClearPeriod {
        ALL_MESSAGES,
        OLDER_THAN_TEN_DAYS,
        OLDER_THAN_THIRTY_DAYS,
        OLDER_THAN_THREE_MONTHS,
        OLDER_THAN_SIX_MONTHS
    }

    private OnDialogDismissListener mOnDialogDismissListener;
    private Button positiveBtn;
    private Button negativeBtn;
    /**
     * Null until the first radio selection, and it keeps the last mapped choice after that.
     */
    private ChatClearPeriod mSelectedPeriod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view  = getActivity().getLayoutInflater().inflate(R.layout.dialog_clear_chat, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        RadioGroup rGroup = (RadioGroup)view.findViewById(R.id.dialog_clear_chat_radio_group);
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id with no matching case leaves mSelectedPeriod unchanged, yet Clear
                // is still enabled below.
                switch(checkedId){
                    case R.id.dialog_clear_chat_ten_days:
                        mSelectedPeriod = ChatClearPeriod.OLDER_THAN_TEN_DAYS;
                        break;
                    case R.id.dialog_clear_chat_thirty_days:
                        mSelectedPeriod = ChatClearPeriod.OLDER_THAN_THIRTY_DAYS;
                        break;
                    case R.id.dialog_clear_chat_three_months:
                        mSelectedPeriod = ChatClearPeriod.OLDER_THAN_THREE_MONTHS;
                        break;
                }

                // positiveBtn is assigned later in onCreateDialog, but this callback only fires on
                // user taps after show(), so the button is set by then.
                positiveBtn.setEnabled(true);

            }
        });
        builder.setTitle(getActivity().getString(R.string.dialog_clear_chat_title));
        builder.setPositiveButton(getResources().getString(R.string.dialog_clear_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The id is read from the arguments at click time, so it must still be in the
                // bundle when the user confirms.
                String conversationId = getArguments().getString(CONVERSATION_ID_EXTRA);
                WasabeeDatabaseOperations.deleteChatMessagesFromDB(getActivity(),conversationId,mSelectedPeriod);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.show();
        // Outside taps do not cancel, so the user must press Clear or Cancel.
        dialog.setCanceledOnTouchOutside(false);

        positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        negativeBtn = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        // Clear starts disabled, so a deletion cannot be requested before the user selects a
        // period.
        positiveBtn.setEnabled(false);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mOnDialogDismissListener = (OnDialogDismissListener)activity;
    }


}

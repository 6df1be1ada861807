/*
 * Asks whether to turn on daily-reward notifications, using an inflated layout with an enable
 * button and a Cancel button. Enable reports the positive choice and then dismisses. Cancel
 * cancels the dialog and then reports the negative choice. Both go to the host activity, which
 * onAttach casts to OnDialogDismissListener, so the host must implement that interface.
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

/**
 * Displays dialog which will ask user if he wants to enable Daily Reward notification feature.
 */

public class DailyRewardsNotificationEnableDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "DailyRewardsNotificationEnableDialogFragment";

    private OnDialogDismissListener mOnDialogDismissListener;
    private Button negativeBtn;
    private Button positiveBtn;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_daily_rewards_notification_enable, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The class is passed as the argument so the host can tell this confirmation apart from
        // other dialogs using the same listener.
        builder.setPositiveButton(getResources().getString(R.string.dialog_daily_rewards_notification_enable_positive_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mOnDialogDismissListener.onDialogPositiveButtonPressed(DailyRewardsNotificationEnableDialogFragment.class);
                DailyRewardsNotificationEnableDialogFragment.this.dismiss();
            }
        }).setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() runs before the negative callback, so the dialog is already closing
                // when the host reacts.
                DailyRewardsNotificationEnableDialogFragment.this.getDialog().cancel();
                mOnDialogDismissListener.onDialogNegativeButtonPressed(DailyRewardsNotificationEnableDialogFragment.class);
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog must be shown before its buttons are fetched and recoloured, because they do
        // not exist earlier.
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
        // This is the only place the listener is set; both button handlers dereference it.
        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }
}

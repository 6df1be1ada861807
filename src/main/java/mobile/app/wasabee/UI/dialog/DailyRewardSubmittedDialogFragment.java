/*
 * Shows the daily-rewards-submitted layout with a single OK button, which reports the press to the
 * host activity cast to OnDialogDismissListener in onAttach.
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

public class DailyRewardSubmittedDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "DailyRewardSubmittedDialogFragment";

    private OnDialogDismissListener mOnDialogDismissListener;
    private Button positiveBtn;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_daily_rewards_submitted, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The listener is told which dialog class was confirmed, so a host handling several
        // dialogs can tell them apart. The AlertDialog then closes itself.
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mOnDialogDismissListener.onDialogPositiveButtonPressed(DailyRewardSubmittedDialogFragment.class);
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Shown before getButton, which returns null until the dialog exists.
        dialog.show();
        positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDialogDismissListener, or attaching throws
        // ClassCastException.
        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }
}

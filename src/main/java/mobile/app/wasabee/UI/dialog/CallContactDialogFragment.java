/*
 * Shows a pre-call dialog with the user's credit balance from preferences and the estimated talk
 * time from a CallRateInfo argument. Dial is enabled only when that info allows calling. Dial and
 * Cancel report to the host activity, which onAttach casts to OnDialogDismissListener. Tapping the
 * earn area opens the earn-credits screen and closes the dialog, unless Google Play services are
 * missing, in which case only a toast appears.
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
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.EarnCreditsActivity;
import mobile.app.wasabee.data.CallRateInfo;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.util.PreferencesManager;

/**
 * Displays dialog with the user's credits and remaining talk time before a call.
 */

public class CallContactDialogFragment extends DialogFragment {

    public static final String EXTRA_CREDITS = "credits";
    public static final String EXTRA_REMAINING_TIME = "remaining_time";
    public static final String DIALOG_TAG = "CallContactDialogFragment";
    /**
     * Argument key for the parcelable CallRateInfo, which supplies estimatedTime and canCall and
     * must always be supplied.
     */
    public static final String CALLRATIOINFO = "callratioinfo";

    private OnDialogDismissListener mOnDialogDismissListener;
    private Button negativeBtn;
    private Button positiveBtn;
    private RelativeLayout mEarnLayout;
    private RelativeLayout mBuyLayout;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_call_contact, null);
        // The CallRateInfo argument must be present, because clr is dereferenced without a null
        // check below.
        CallRateInfo clr = getArguments().getParcelable(CALLRATIOINFO);
        // The balance comes from preferences at creation time, so it does not update while the
        // dialog stays open.
        Spanned textCredits = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.not_enough_call_credits_dialog_credits_message), PreferencesManager.getInstance(getActivity()).getUserCredits()));
        Spanned spanTime = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.call_contact_dialog_talk_time_remains), clr.estimatedTime));

        TextView creditsLeft = (TextView) view.findViewById(R.id.credits_left_text);
        creditsLeft.setText(textCredits);
        TextView timeLeft = (TextView) view.findViewById(R.id.time_left_text);
        timeLeft.setText(spanTime);
        mEarnLayout = (RelativeLayout) view.findViewById(R.id.dialog_call_earn_relative);
        mEarnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only SERVICE_MISSING blocks the earn screen. Any other Play services status,
                // including ones that need an update, still opens it.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SERVICE_MISSING) {
                    Toast.makeText(getActivity(), R.string.google_services_missing_message, Toast.LENGTH_LONG).show();
                } else {
                    Intent getWeltatroCreditsIntent = new Intent(getActivity(), EarnCreditsActivity.class);
                    startActivity(getWeltatroCreditsIntent);
                    // The dialog is dismissed after the earn screen starts, so it is gone when the
                    // user returns.
                    dismiss();
                }

            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.description_dial_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is notified before the explicit dismiss, so it runs while
                        // this fragment is still attached.
                        mOnDialogDismissListener.onDialogPositiveButtonPressed(CallContactDialogFragment.class);
                        CallContactDialogFragment.this.dismiss();
                    }
                }
        )
                .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is cancelled first and the negative callback follows, so the
                        // host hears of cancellation through both the cancel path and this call.
                        CallContactDialogFragment.this.getDialog().cancel();
                        mOnDialogDismissListener.onDialogNegativeButtonPressed(CallContactDialogFragment.class);
                    }
                });

        AlertDialog dialog = builder.create();
        // show() must come first, because getButton returns null until the dialog has been
        // created.
        dialog.show();
        positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));
        // When canCall is false, Dial stays disabled, so the positive callback only fires for
        // callable rates.
        positiveBtn.setEnabled(clr.canCall);
        negativeBtn = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));
        return dialog;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDialogDismissListener, or this cast throws
        // ClassCastException at attach.
        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }

}

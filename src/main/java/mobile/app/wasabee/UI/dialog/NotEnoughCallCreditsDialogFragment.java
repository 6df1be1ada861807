/*
 * Tells the user their credits are too low for a call, filling in the call rate and the current
 * balance from the fragment arguments, and offers a row that opens EarnCreditsActivity. An
 * arguments bundle must be set, because both lookups call getArguments() directly. Each key is
 * optional, and a missing key leaves that text as the layout provides it. Button presses go to the
 * hosting activity, stored as the listener in onAttach, while the earn row acts on its own without
 * the listener.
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

public class NotEnoughCallCreditsDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "NotEnoughCallCreditsDialogFragment";

    /**
     * Argument key for a CallRateInfo parcelable; its rate field is formatted into the
     * minimum-credits line.
     */
    public static final String CALL_RATE_INFO = "callRateInfo";

    /**
     * Argument key for an int balance that is formatted into the credits line.
     */
    public static final String USER_CREDITS = "userCredits";



    private Button positiveBtn;
    private Button negativeBtn;

    private RelativeLayout mEarnLayout;


    private OnDialogDismissListener mOnDialogDismissListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_credits, null);

        if(getArguments().containsKey(CALL_RATE_INFO)){

            CallRateInfo callRateInfo = (CallRateInfo) getArguments().getParcelable(CALL_RATE_INFO);

            // The rate is the format argument of an HTML string resource: if rate is 5, that value
            // replaces the resource's placeholder, and the markup is then rendered by fromHtml.
            Spanned minCredits = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.not_enough_call_credits_dialog_call_rate_message), callRateInfo.rate));
            TextView minimumCredits = (TextView) view.findViewById(R.id.credits_minimum);
            minimumCredits.setText(minCredits);

        }



        if(getArguments().containsKey(USER_CREDITS)){

            // getInt runs only after containsKey succeeds, so a missing key skips the block rather
            // than showing a balance of 0.
            int userCredits = getArguments().getInt(USER_CREDITS);

                Spanned credits = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.not_enough_call_credits_dialog_credits_message), userCredits));
                // The balance goes into the view with id dialog_grant_access_text in this layout.
                TextView creditsRemains = (TextView) view.findViewById(R.id.dialog_grant_access_text);
                creditsRemains.setText(credits);
        }


            mEarnLayout = (RelativeLayout) view.findViewById(R.id.dialog_call_not_enough_earn_relative);
            mEarnLayout.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only SERVICE_MISSING blocks the earn screen; any other availability result,
                    // including other failures, falls through to launching EarnCreditsActivity.
                    if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SERVICE_MISSING) {
                        Toast.makeText(getActivity(), R.string.google_services_missing_message, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent getWeltatroCreditsIntent = new Intent(getActivity(), EarnCreditsActivity.class);

                        startActivity(getWeltatroCreditsIntent);

                        // Dismissed only after the earn screen is started; in the toast branch the
                        // dialog stays open.
                        dismiss();
                    }
                }
            }));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setView(view);

            builder.setPositiveButton(getResources().getString(R.string.dialog_call_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mOnDialogDismissListener.onDialogPositiveButtonPressed(NotEnoughCallCreditsDialogFragment.class);
                }
            })
                .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mOnDialogDismissListener.onDialogNegativeButtonPressed(NotEnoughCallCreditsDialogFragment.class);
                    }
                });

            AlertDialog dialog = builder.create();

            // getButton returns null until the dialog has been shown, so show must come before the
            // tinting and disabling below.
            dialog.show();

            positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));
            // The call button is shown disabled, so while positiveBtn stays disabled the positive
            // callback cannot fire and the user can only cancel or use the earn row.
            positiveBtn.setEnabled(false);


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

/*
 * Offers a way to earn credits when a top-up cannot be afforded, with an earn button and a cancel
 * button but no link to the hosting activity. The earn button checks Google Play services and
 * opens EarnCreditsActivity unless they are reported missing. Cancel only cancels the dialog, and
 * nothing is reported to other code.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.EarnCreditsActivity;

public class NotEnoughTopUpCreditsDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "NotEnoughTopUpCreditsDialogFragment";


    private Button positiveBtn;
    private Button negativeBtn;
    private Button neutralBtn;


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {



        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_topup_not_enough_credits, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        // The earn action uses the negative button slot. AlertDialog closes the dialog after this
        // handler returns, so the toast branch also ends with the dialog gone.
        builder.setNegativeButton(getResources().getString(R.string.earn_credits_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Any availability result other than SERVICE_MISSING counts as usable and goes on
                // to the earn screen.
                if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SERVICE_MISSING) {
                    Toast.makeText(getActivity(), R.string.google_services_missing_message, Toast.LENGTH_LONG)
                        .show();
                } else {
                    Intent getWeltatroCreditsIntent = new Intent(getActivity(), EarnCreditsActivity.class);
                    startActivity(getWeltatroCreditsIntent);
                    dismiss();
                }
            }
        })
            .setNeutralButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling rather than dismissing routes through the fragment's cancel
                    // callback; no listener is told.
                    NotEnoughTopUpCreditsDialogFragment.this.getDialog().cancel();
                }
            });

        AlertDialog dialog = builder.create();

        // Shown before getButton so that the neutral and negative buttons exist to be tinted.
        dialog.show();


        neutralBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;
    }


}

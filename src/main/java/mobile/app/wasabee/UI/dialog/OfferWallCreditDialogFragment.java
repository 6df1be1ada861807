/*
 * Shows a one-button explanation about offer-wall credits in a fixed text colour, with a tinted
 * acknowledgement button that only closes the dialog. No listener is attached, so the hosting
 * activity is not told when the dialog closes.
 */
package mobile.app.wasabee.UI.dialog;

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

public class OfferWallCreditDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "OfferWallCreditDialog";

    private Button positiveBtn;


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SpannableString messageSpan;

        messageSpan = new SpannableString(getActivity().getString(R.string.message_offerwall_credit_dialog));

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
        // The span from 0 to the string's length colours the whole message.
        messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);



        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(messageSpan);

        builder.setPositiveButton(getResources().getString(R.string.dialog_got_it_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });


        AlertDialog dialog = builder.create();

        // Shown before returning because getButton gives null until the dialog's buttons exist,
        // and the tint below needs the button.
        dialog.show();

        positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;

    }
}

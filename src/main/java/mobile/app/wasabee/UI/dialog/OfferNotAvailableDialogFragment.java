/*
 * Builds a one-button notice that an offer is unavailable, with the message drawn in a fixed
 * colour by a span over the whole text. Nothing is reported to other code; the button only closes
 * the dialog.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import mobile.app.wasabee.R;

public class OfferNotAvailableDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "OfferNotAvailableDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        SpannableString messageSpan;

        messageSpan = new SpannableString(getActivity().getString(R.string.adwall_offer_unavailable));

        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#6d6d6d"));
        // The span covers index 0 up to the length, so every character is coloured.
        messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(messageSpan);

        builder.setPositiveButton(getActivity().getString(R.string.adwall_offer_unavailable_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Returned without being shown or tinted here; the DialogFragment shows it, so the button
        // keeps the theme's colour.
        return  builder.create();
    }
}

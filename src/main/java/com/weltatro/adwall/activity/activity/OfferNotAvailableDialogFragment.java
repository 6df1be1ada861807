/*
 * Builds the dialog shown when an offer cannot be opened: an alert whose offer_unavailable message
 * is tinted grey and whose single button closes it. DIALOG_TAG is the tag callers use to find and
 * remove an earlier copy before showing a new one.
 */
package com.weltatro.adwall.activity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.weltatro.adwall.R;

/**
 * Handles the "offer not avilable" dialog.
 * 
 */
public class OfferNotAvailableDialogFragment extends DialogFragment {
	/**
	 * Dialog tag.
	 */
	public static final String DIALOG_TAG = "OfferNotAvailableDialog";

	/**
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Dialog message is shown in grey
		SpannableString messageSpan = new SpannableString(
				getActivity().getString(R.string.offer_unavailable));
		ForegroundColorSpan fcs = new ForegroundColorSpan(
				Color.parseColor("#6d6d6d"));
		// The span runs from index 0 to the message length, so every character of the message is
		// grey.
		messageSpan.setSpan(fcs, 0, messageSpan.length(), 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageSpan);
		// This is the only button, and its listener does nothing but close the dialog.
		builder.setPositiveButton(
				getActivity().getString(R.string.offer_unavailable_dismiss),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						dialog.dismiss();
					}
				});
		return builder.create();
	}
}

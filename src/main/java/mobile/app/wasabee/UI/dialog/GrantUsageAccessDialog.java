/*
 * Builds a usage-access prompt whose body text is the app name formatted into an HTML string
 * resource, and reports the user's choice back to the hosting activity. onAttach stores the
 * activity as the OnDialogDismissListener. onCreateDialog then inflates the layout, wires both
 * buttons to that listener and tints them once the dialog is shown. The activity must implement
 * OnDialogDismissListener, or attaching fails with a ClassCastException.
 */
package mobile.app.wasabee.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mobile.app.wasabee.R;
import mobile.app.wasabee.listener.OnDialogDismissListener;

public class GrantUsageAccessDialog extends DialogFragment {

    public static final String DIALOG_TAG = "UsageStatisticsConfirmDialog";

    private TextView mTextView;
    private Button mPositiveBtn;
    private Button mNegativeBtn;

    /**
     * Holds the hosting activity cast in onAttach; both button callbacks call it without a null
     * check, so it must be set before any click.
     */
    private OnDialogDismissListener mOnDialogDismissListener;



    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_grant_usage_access, null);

        mTextView = (TextView) view.findViewById(R.id.dialog_grant_access_text);

        Spanned messageSpan;

        // The string resource is used as a format pattern that takes the app name as its argument,
        // and the result is parsed as HTML so markup in the resource renders as styled text.
        messageSpan = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.dialog_grant_access_text), getActivity().getResources().getString(R.string.app_name)));

        mTextView.setText(messageSpan);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);

        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the class object so the listener can tell which dialog sent the event;
                // AlertDialog closes itself after the handler returns.
                mOnDialogDismissListener.onDialogPositiveButtonPressed(GrantUsageAccessDialog.class);
            }
        })
            .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mOnDialogDismissListener.onDialogNegativeButtonPressed(GrantUsageAccessDialog.class);
                }
            });

        AlertDialog dialog = builder.create();

        // The dialog is shown before returning because getButton returns null until its buttons
        // have been created, and the tinting below needs them.
        dialog.show();

        mPositiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        mPositiveBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        mNegativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        mNegativeBtn.setTextColor(getResources().getColor(R.color.wasabee_dialog_title_blue));

        return dialog;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }
}

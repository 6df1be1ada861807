package mobile.app.wasabee.UI.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.UI.dialog.CallContactDialogFragment;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.util.WasabeeUtils;

/**
 * Calls a typed number: the call-rate dialog first, then the call.
 */
public class DialPadActivity extends WasabeeBaseActivity implements OnDialogDismissListener {

    private EditText mNumberEditText;
    private Contact mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_pad);
        setUpActionBar();
        mNumberEditText = (EditText) findViewById(R.id.dialpad_number_edittext);
        findViewById(R.id.dialpad_call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = mNumberEditText.getText().toString().trim();
                if (!number.isEmpty()) {
                    showCallDialog(WasabeeUtils.validatePhoneNumber(DialPadActivity.this, number));
                }
            }
        });
    }

    private void showCallDialog(String msisdn) {
        mContact = new Contact();
        mContact.msisdn = msisdn;
        mContact.name = msisdn;
        Bundle args = new Bundle();
        args.putParcelable(CallContactDialogFragment.CALLRATIOINFO, WasabeeQueries.getCallRateInfo(this, msisdn));
        CallContactDialogFragment dialog = new CallContactDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), CallContactDialogFragment.DIALOG_TAG);
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        if (dialogClass == CallContactDialogFragment.class) {
            startCall(mContact);
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

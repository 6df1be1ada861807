package mobile.app.wasabee.UI.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.WasabeeBaseActivity;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.service.WasabeeService;
import mobile.app.wasabee.util.WasabeeUtils;

/**
 * The in-call screen: the contact, the call's state and running time, and the hang-up button.
 */
public class DialerActivityLollipop extends WasabeeBaseActivity {

    private Contact mContact;
    private TextView mCallStateTextView;
    private Chronometer mCallTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);
        // Reopened during a call, the screen has no contact extra.
        mContact = getIntent().getParcelableExtra("contact");
        TextView nameTextView = (TextView) findViewById(R.id.dialer_contact_name);
        TextView numberTextView = (TextView) findViewById(R.id.dialer_contact_number);
        mCallStateTextView = (TextView) findViewById(R.id.dialer_call_state);
        mCallTime = (Chronometer) findViewById(R.id.dialer_call_time);
        if (mContact != null) {
            nameTextView.setText(mContact.name);
            numberTextView.setText(WasabeeUtils.getInternationalFormattedNumber(mContact.msisdn));
        }
        mCallStateTextView.setText(R.string.dialer_call_state_calling);
        findViewById(R.id.dialer_hangup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadcast(new Intent(WasabeeService.STOP_CALL));
            }
        });
    }

    @Override
    protected BroadcastReceiver setupBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(WasabeeService.CALL_STATE);
                if ("PROGRESSING".equals(state)) {
                    mCallStateTextView.setText(R.string.dialer_call_state_ringing);
                } else if ("ESTABLISHED".equals(state)) {
                    mCallStateTextView.setText(R.string.dialer_call_state_established);
                    mCallTime.setBase(SystemClock.elapsedRealtime());
                    mCallTime.start();
                } else if ("ENDED".equals(state)) {
                    mCallTime.stop();
                    mCallStateTextView.setText(R.string.dialer_call_state_ended);
                    finish();
                }
            }
        };
    }
}

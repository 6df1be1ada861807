/*
 * Shows how many messages were imported, taken from the launching intent, and closes the screen
 * when either of two things happens first. One is a MESSAGE_HISTORY_END broadcast, caught by a
 * receiver registered in onCreate. The other is a 40-second countdown started right after that.
 * onDestroy unregisters the receiver and cancels the timer, so neither can call finish on a
 * destroyed activity.
 */
package mobile.app.wasabee.UI.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import mobile.app.wasabee.R;
import mobile.app.wasabee.service.WasabeeService;

// Class to show received messages from a received intent
public class MessageHistoryReceiverActivity extends AppCompatActivity {

    /**
     * Timeout in seconds; initCountDown multiplies it by 1000, so 40 becomes 40000 ms.
     */
    private static final int TIMEOUT_DURATION = 40;

    private TextView mImportedMessagesCount;
    private CountDownTimer mCountDownTimer;

    /**
     * Closes the screen as soon as the history-end broadcast arrives, without waiting for the
     * timeout.
     */
    private BroadcastReceiver mMessageHistoryEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private void setupHistoryEndReceiver() {
        // Set the intent-filter to catch the MESSAGE_HISTORY_END action and register the
        // mMessageHistoryEndReceiver with this intent.
        // Set this filter to have high priority, in order
        // to be executed by the receiver before any other
        IntentFilter intentFilter = new IntentFilter(
                "mobile.app.wasabee.service.MESSAGE_HISTORY_END");
        // Priority only affects ordering when the broadcast is sent as an ordered broadcast; the
        // highest value puts this receiver first.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mMessageHistoryEndReceiver, intentFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_history_receiver);
        mImportedMessagesCount = findViewById(R.id.imported_messages_count_textView);
        // Reads the imported count from the launching intent; if the extra is absent, 0 is shown.
        mImportedMessagesCount.setText(String.valueOf(getIntent().getIntExtra(WasabeeService.IMPORTED_MESSAGES_COUNT, 0)));

        customizeActionBar();
        setupHistoryEndReceiver();
        initCountDown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Throws IllegalArgumentException if the receiver is not registered, for example when
            // onCreate stopped early; the catch only logs it so that stopCountDown still runs.
            unregisterReceiver(mMessageHistoryEndReceiver);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        }
        stopCountDown();
    }

    /**
     * Timeout countdown to finish activity
     */
    private void initCountDown() {
        // Ticks every 1000 ms for 40000 ms, which gives about 40 debug log lines counting down the
        // seconds before onFinish closes the screen.
        mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("TIME", String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                finish();
            }

        };
        mCountDownTimer.start();
    }

    private void customizeActionBar() {
        // Set action bar title
        getSupportActionBar().setTitle(R.string.activity_messagehistory_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tint the status bar green
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.wasabee_status_bar_green));
        }
    }

    private void stopCountDown() {
        // Guards against the case where initCountDown never ran and the timer was never created.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }
}

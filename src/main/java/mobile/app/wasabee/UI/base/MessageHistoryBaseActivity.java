/*
 * While it is in the foreground, any activity extending this class listens for the message-history
 * start broadcast and responds by opening MessageHistoryReceiverActivity over itself. The receiver
 * is registered in onResume and unregistered in onPause, so the two calls must stay paired.
 */
package mobile.app.wasabee.UI.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

import mobile.app.wasabee.UI.activity.MessageHistoryReceiverActivity;

/**
 * Extending activity that needs to listen for the Message history update.
 * Any activity that needs to be morphed into {@link MessageHistoryReceiverActivity}
 * should extend this activity.
 */
public class MessageHistoryBaseActivity extends AppCompatActivity {


    /**
     * Listener for the Message History started.
     */
    private BroadcastReceiver mMessageHistoryStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Started from this activity's context, so the receiver screen opens over whichever
            // subclass is currently resumed.
            Intent historyReceiverIntent = new Intent(MessageHistoryBaseActivity.this,
                    MessageHistoryReceiverActivity.class);
            historyReceiverIntent.putExtras(intent);
            startActivity(historyReceiverIntent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Register broadcast receiver to receive the message history start
        IntentFilter intentFilter = new IntentFilter(
                "mobile.app.wasabee.service.MESSAGE_HISTORY_START");

        // Set the priority of the message history receiver to max
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mMessageHistoryStartedReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so neither call can be moved on its own.
        unregisterReceiver(mMessageHistoryStartedReceiver);
    }
}

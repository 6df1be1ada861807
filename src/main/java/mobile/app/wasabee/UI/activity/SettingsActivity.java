/*
 * Settings screen that mirrors four on/off preferences in switches and lets the user start a
 * manual contact sync. onResume loads each switch from PreferencesManager and registers a receiver
 * for the SYNCED_FINISHED broadcast, and onPause unregisters it. Each switch change goes through
 * onCheckedChanged, which writes the preference and, for daily reward notifications, starts or
 * cancels the scheduler. The sync button disables itself until that broadcast arrives and
 * refreshLastSyncTextView shows the outcome.
 */
package mobile.app.wasabee.UI.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private Switch mNotificationSwitch;
    private Switch mMobileDataSwitch;
    private Switch mDailyRewardsNotificationSwitch;

    private Switch mFreeOffersSwitch;

    private TextView mSyncContactsTextview;
    private TextView mLastSyncTextview;
    private FrameLayout mSyncContactsFrameLayout;

    private PreferencesManager mPreferencesManager;

    /**
     * Broadcast action this screen listens for while resumed; the sender's intent action must
     * match this string.
     */
    public static final String SYNCED_FINISHED = "SyncedFinished";

    /**
     * Receives only between onResume and onPause; it shows the stored sync result and re-enables
     * the sync button.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLastSyncTextView(mPreferencesManager.didSyncContactsSucceed());

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        customizeActionBar();

        mPreferencesManager = PreferencesManager.getInstance(this);

        //Notifications
        mNotificationSwitch = (Switch)findViewById(R.id.settings_notifications_switch);

        //MobileData
        mMobileDataSwitch = (Switch)findViewById(R.id.settings_mobiledata_switch);

        //Daily Rewards Notification
        mDailyRewardsNotificationSwitch = (Switch)findViewById(R.id.settings_daily_reward_notification_switch);

        //Free Offers Button
        mFreeOffersSwitch = (Switch)findViewById(R.id.settings_offerwall_button_switch);

        //Contacts
        mSyncContactsFrameLayout = (FrameLayout)findViewById(R.id.settings_sync_contacts_framelayout);
        mSyncContactsFrameLayout.setOnClickListener(setupSyncContactsOnClickListener());
        mSyncContactsTextview = (TextView)findViewById(R.id.settings_sync_contacts_textview);
        mLastSyncTextview = (TextView)findViewById(R.id.settings_synccontacts_lastsync_textview);
        //Setup contacts state
        refreshLastSyncTextView(mPreferencesManager.didSyncContactsSucceed());
        mSyncContactsTextview.setText(getResources().getString(R.string.activity_settings_synccontacts_now_button));
        mSyncContactsFrameLayout.setEnabled(true);

        //Setup Listeners
        mNotificationSwitch.setOnCheckedChangeListener(this);
        mMobileDataSwitch.setOnCheckedChangeListener(this);
        mDailyRewardsNotificationSwitch.setOnCheckedChangeListener(this);
        mFreeOffersSwitch.setOnCheckedChangeListener(this);

        // A true ACTIVATE_REWARD extra turns the daily rewards switch on here if it was off. That
        // goes through onCheckedChanged and saves the preference before onResume reloads the
        // switches from preferences.
        Intent intent = getIntent();
        if(intent.getExtras() != null) {
            if (intent.getExtras().getBoolean("ACTIVATE_REWARD")){
                enableDailyRewardsNotificationSwitchFromIntent();
            }
        }
    }

    private void enableDailyRewardsNotificationSwitchFromIntent() {
        mDailyRewardsNotificationSwitch.setChecked(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are received only while
        // resumed; these two calls must stay paired.
        registerReceiver(mSyncFinishedReceiver, new IntentFilter(SYNCED_FINISHED));
        // Setting a switch to a different value fires onCheckedChanged, which writes the same
        // value back to preferences; an unchanged value fires nothing.
        mNotificationSwitch.setChecked(mPreferencesManager.isNotificationEnabled());
        mMobileDataSwitch.setChecked(mPreferencesManager.isMobileDataEnabled());
        mFreeOffersSwitch.setChecked(mPreferencesManager.isFreeCreditsBadgeEnabled());
        mDailyRewardsNotificationSwitch.setChecked(mPreferencesManager.isDailyRewardsNotificationEnabled());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mSyncFinishedReceiver);
    }

    private void customizeActionBar(){
        //Customize action bar
        getSupportActionBar().setTitle(R.string.activity_settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Customize status bar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.wasabee_status_bar_green));
        }
    }


    /**
     * Marks the sync as manual, asks for a refresh and disables the button. The button is
     * re-enabled only by refreshLastSyncTextView, which runs when the SYNCED_FINISHED broadcast
     * arrives while this screen is resumed, or in onCreate.
     */
    private View.OnClickListener setupSyncContactsOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    mPreferencesManager.setSyncContactsManually(true);
                    WasabeeUtils.triggeredRefresh();
                    mLastSyncTextview.setText("Syncing..");
                    mSyncContactsFrameLayout.setEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                }
            }
        };
    }


    /**
     * On success, the last-sync value from preferences is inserted into the format string;
     * otherwise a failure message is shown. The button is re-enabled in both cases.
     */
    private void refreshLastSyncTextView(boolean success){
        if (success) {
            mLastSyncTextview.setText(String.format(getResources().getString(R.string.activity_settings_synccontacts_comment), mPreferencesManager.getLastContactsSynced()));
        } else {
            mLastSyncTextview.setText(getResources().getString(R.string.activity_settings_synccontacts_failed));
        }
        mSyncContactsFrameLayout.setEnabled(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {

            case R.id.settings_notifications_switch:
                // Calling setChecked with the state the switch already has does not fire the
                // listener again, so this does not loop.
                mNotificationSwitch.setChecked(isChecked);
                mPreferencesManager.setNotificationsEnabled(isChecked);
                break;
            case R.id.settings_mobiledata_switch:
                mMobileDataSwitch.setChecked(isChecked);
                mPreferencesManager.setMobileDataEnabled(isChecked);
                break;

            case R.id.settings_daily_reward_notification_switch:
                mDailyRewardsNotificationSwitch.setChecked(isChecked);
                if( !isChecked) {
                    WasabeeUtils.cancelDailyRewardsScheduler();
                }else{
                    // The preference still holds its old value here, since it is written below.
                    // The scheduler is started only for a registered user turning the setting on
                    // from off, so a repeated true does not call it again.
                    if(mPreferencesManager.isUserRegistered() && !mPreferencesManager.isDailyRewardsNotificationEnabled()) {
                        WasabeeUtils.initDailyRewardsNotificationScheduler();
                    }
                }
                mPreferencesManager.setDailyRewardsNotificationEnabled(isChecked);
                break;

            case R.id.settings_offerwall_button_switch:
                mFreeOffersSwitch.setChecked(isChecked);
                mPreferencesManager.setFreeCreditsBadgeEnabled(isChecked);
                break;
            default:
                break;
        }

    }

    /**
     * Builds one numbered line per stored contact, so the second contact becomes "2 -> msisdn |
     * name". It then offers the text through a chooser to any app that handles ACTION_SEND.
     */
    private View.OnClickListener setupEmailDbOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {

                ArrayList<Contact> contacts = WasabeeQueries.queryAllContacts(SettingsActivity.this);
                StringBuilder sb = new StringBuilder();
                int i =1;
                for (Contact c : contacts) {
                    sb.append(String.valueOf(i)).append(" -> ")
                            .append(c.msisdn).append(" | ")
                            .append(c.name).append("\n");
                    i++;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                startActivity(Intent.createChooser(intent, "Send Email"));
            }
        };
    }

}

/*
 * Provides the shared base activity: it sets up shared helpers on creation, listens for service
 * broadcasts while visible, and starts calls and chats. onCreate gets the request and preference
 * singletons and asks the service to clear the notification badge when unread messages are
 * flagged. It also tints the status bar on API 21+ and initialises the image loader. The receiver
 * is built once from setupBroadcastReceiver, registered in onResume and unregistered in onPause,
 * so the two calls always pair on the same instance. onPause also cancels requests queued under
 * the "WasabeeApplication" tag.
 */
package mobile.app.wasabee.UI.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Method;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.ChatActivity;
import mobile.app.wasabee.UI.activity.DialerActivityLollipop;
import mobile.app.wasabee.UI.activity.RegistrationActivityNew;
import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.PreferencesManager;

public class WasabeeBaseActivity extends MessageHistoryBaseActivity {
    /**
     * Subclasses send their server requests through this instance, which is obtained once in
     * onCreate.
     */
    protected JsonRequestManager mJsonRequestManager;
    /**
     * Created once in onCreate; the same object must be passed to both registerReceiver and
     * unregisterReceiver.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private Toolbar mToolbar;
    /**
     * Read by startCall for the native-call and registration flags, so startCall must not run
     * before onCreate.
     */
    private PreferencesManager mPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastReceiver = setupBroadcastReceiver();
        mJsonRequestManager = JsonRequestManager.getInstance(this);
        mPreferencesManager = PreferencesManager.getInstance(this);
        // The badge-clear broadcast goes out only when the preferences report unread messages
        // shown in a notification; otherwise nothing is sent.
        if(PreferencesManager.getInstance(this).haveUnreadMessagesInNotification()){
            Intent sendMessageIntent = new Intent("mobile.app.wasabee.service.clearBadge");
            sendBroadcast(sendMessageIntent);
        }

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.wasabee_status_bar_green));
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Service broadcasts reach the receiver only between onResume and onPause, so updates sent
        // while the activity is in the background are not delivered here.
        registerReceiver(mBroadcastReceiver, new IntentFilter(
                "mobile.app.wasabee.service.serviceBroadcast"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must stay balanced with the registration in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(mBroadcastReceiver);
        WasabeeApplication.getInstance().cancelPendingRequests(
                "WasabeeApplication");
    }

    /**
     * The support action bar is used without a null check, so call this only after a toolbar or
     * action bar has been set. It shows the up arrow and hides the home icon.
     */
    protected void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    /**
     * Override in child's class if it need to process BroadcastReceiver
     *
     * @return the receiver registered while the activity is resumed
     */
    protected BroadcastReceiver setupBroadcastReceiver() {
        return new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            }
        };
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only the action bar's overflow menu is changed; other menu features pass straight to the
        // superclass.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // Make the overflow menu show its icons
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    // setOptionalIconsVisible(boolean) is not public, so it is looked up
                    // reflectively and made accessible before it is invoked with true.
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible",Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(NoSuchMethodException e){
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }

                catch(Exception e){
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * If a native call is in progress, only a toast is shown. Otherwise the contact's msisdn goes
     * to the service in a START_CALL broadcast and the dialer screen opens with the contact.
     */
    protected void startCall(Contact contact) {
        if (mPreferencesManager.isOnGoingNativeCall()) {
            Toast.makeText(this, getResources().getString(R.string.notifiation_ongoing_native_call),
                    Toast.LENGTH_LONG).show();
        } else {
            // An unregistered user is sent to the registration screen instead of the call.
            if (!mPreferencesManager.isUserRegistered()) {
                Intent registrationIntent = new Intent(this, RegistrationActivityNew.class);
                startActivity(registrationIntent);
                return;
            }
            Intent startCall = new Intent("mobile.app.wasabee.service.START_CALL");
            startCall.putExtra("mobile.app.wasabee.service.userMsisdn", contact.msisdn);
            sendBroadcast(startCall);
            // Routes the hardware volume keys to the voice-call stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            Intent intent = new Intent(this, DialerActivityLollipop.class);
            intent.putExtra("contact", contact);
            startActivity(intent);
        }
    }

    /**
     * The receiving screen must read the contact and conversation under the same "contactMsisdn"
     * and "conversationId" keys used here.
     */
    protected void startConversation(Contact contactMsisdn, Conversation  conversationId) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("contactMsisdn", contactMsisdn);
        intent.putExtra("conversationId", conversationId);
        startActivity(intent);
    }
}

package mobile.app.wasabee.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import mobile.app.wasabee.UI.fragment.RegistrationFlashCallFragmentSecond;
import mobile.app.wasabee.UI.fragment.RegistrationSMSFragment;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.PreferencesManager;

/**
 * The app's background service: it receives the mobile.app.wasabee.service.* broadcasts of the
 * screens and does their server work. Registration: the SMS code and the flash call.
 */
public class WasabeeService extends Service {

    private static final String TAG = "WasabeeService";
    private static final String PREFIX = "mobile.app.wasabee.service.";

    public static final String SMS_VALIDATION = PREFIX + "SMS_VALIDATION";
    public static final String SMS_VALIDATION_ACTION = PREFIX + "SMS_VALIDATION_ACTION";
    public static final String SMS_VALIDATION_INIT = PREFIX + "SMS_VALIDATION_INIT";
    public static final String SMS_VALIDATION_MANUAL = PREFIX + "SMS_VALIDATION_MANUAL";
    public static final String INIT_FLASHCALL_VERIFICATION = PREFIX + "SERVICE_INIT_FLASHCALL_VERIFICATION";
    public static final String FLASH_CALL_ACTION = PREFIX + "FLASH_CALL_ACTION";
    public static final String FLASH_CALL_INIT = PREFIX + "FLASH_CALL_INIT";
    public static final String FLASH_CALL_RECEIVER_STOP = PREFIX + "FLASH_CALL_RECEIVER_STOP";

    private JsonRequestManager mJsonRequestManager;
    private PreferencesManager mPreferencesManager;
    private boolean mWaitingForFlashCall;

    @Override
    public void onCreate() {
        super.onCreate();
        mJsonRequestManager = JsonRequestManager.getInstance(this);
        mPreferencesManager = PreferencesManager.getInstance(this);
        registerReceiver(mRegistrationReceiver, new IntentFilter(SMS_VALIDATION));
        registerReceiver(mRegistrationReceiver, new IntentFilter(INIT_FLASHCALL_VERIFICATION));
        registerReceiver(mPhoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mRegistrationReceiver);
        unregisterReceiver(mPhoneStateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final BroadcastReceiver mRegistrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SMS_VALIDATION.equals(intent.getAction())) {
                String action = intent.getStringExtra(SMS_VALIDATION_ACTION);
                if (SMS_VALIDATION_INIT.equals(action)) {
                    mJsonRequestManager.createGetValidationSmsRequest(logListener(), logErrorListener());
                } else if (SMS_VALIDATION_MANUAL.equals(action)) {
                    mJsonRequestManager.createValidateBySmsRequest(
                            validatedListener(RegistrationSMSFragment.SMS_STATUS, RegistrationSMSFragment.SMS_VALIDATED),
                            failedListener(RegistrationSMSFragment.SMS_STATUS, RegistrationSMSFragment.SMS_FAILED),
                            intent.getStringExtra(RegistrationSMSFragment.SMS_REGISTRATION_CODE));
                }
            } else if (FLASH_CALL_INIT.equals(intent.getStringExtra(FLASH_CALL_ACTION))) {
                mJsonRequestManager.createGetFlashCallRequest(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mWaitingForFlashCall = true;
                        Intent initiated = statusIntent(RegistrationFlashCallFragmentSecond.FLASH_CALL_STATUS,
                                RegistrationFlashCallFragmentSecond.FLASH_CALL_INITIATED);
                        initiated.putExtra(RegistrationFlashCallFragmentSecond.FLASH_CALL_TIMEOUT, response.optInt("timeout", 30));
                        sendBroadcast(initiated);
                    }
                }, failedListener(RegistrationFlashCallFragmentSecond.FLASH_CALL_STATUS, RegistrationFlashCallFragmentSecond.FLASH_CALL_FAILED));
            } else if (FLASH_CALL_RECEIVER_STOP.equals(intent.getStringExtra(FLASH_CALL_ACTION))) {
                mWaitingForFlashCall = false;
            }
        }
    };

    /** While a flash call is awaited, the number of the call that rings is the answer. */
    private final BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (mWaitingForFlashCall && number != null
                    && TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                mWaitingForFlashCall = false;
                mJsonRequestManager.createValidateByFlashCallRequest(
                        validatedListener(RegistrationFlashCallFragmentSecond.FLASH_CALL_STATUS, RegistrationFlashCallFragmentSecond.FLASH_CALL_SUCCEEDED),
                        failedListener(RegistrationFlashCallFragmentSecond.FLASH_CALL_STATUS, RegistrationFlashCallFragmentSecond.FLASH_CALL_FAILED),
                        number);
            }
        }
    };

    private static Intent statusIntent(String action, String status) {
        return new Intent(action).putExtra(action, status);
    }

    /** A validated number: the token is kept and the user is registered, as after a known device's sign-in. */
    private Response.Listener<JSONObject> validatedListener(final String action, final String status) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String token = response.optString("token", null);
                if (token == null) {
                    sendBroadcast(statusIntent(action, action.equals(RegistrationSMSFragment.SMS_STATUS)
                            ? RegistrationSMSFragment.SMS_FAILED : RegistrationFlashCallFragmentSecond.FLASH_CALL_FAILED));
                    return;
                }
                mPreferencesManager.setAuthToken(token);
                mPreferencesManager.setForceUserRegistration(false);
                mPreferencesManager.setUserRegistered(true);
                sendBroadcast(statusIntent(action, status));
            }
        };
    }

    private Response.ErrorListener failedListener(final String action, final String status) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Validation failed: " + error);
                sendBroadcast(statusIntent(action, status));
            }
        };
    }

    private static Response.Listener<JSONObject> logListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
            }
        };
    }

    private static Response.ErrorListener logErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Request failed: " + error);
            }
        };
    }
}

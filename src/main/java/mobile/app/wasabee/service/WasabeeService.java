package mobile.app.wasabee.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.voicecall.VoiceCallClient;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;

import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.UI.fragment.RegistrationFlashCallFragmentSecond;
import mobile.app.wasabee.UI.fragment.RegistrationSMSFragment;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.data.PhoneCall;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.server.MessagingParamsEncoder;
import mobile.app.wasabee.server.RequestConstants;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.migration.DBMigrationUtils;
import mobile.app.wasabee.util.migration.MessageJsonReader;

/**
 * The app's background service: it receives the mobile.app.wasabee.service.* broadcasts of the
 * screens and does their server work: registration (the SMS code and the flash call), sending
 * messages, calls through the voice-call network, and the import of an old message history.
 */
public class WasabeeService extends Service {

    private static final String TAG = "WasabeeService";
    private static final String PREFIX = "mobile.app.wasabee.service.";

    /** Held by this app alone: registration broadcasts are sent and received under it. */
    public static final String REGISTRATION_PERMISSION = "mobile.app.wasabee.permission.REGISTRATION";
    public static final String SMS_VALIDATION = PREFIX + "SMS_VALIDATION";
    public static final String SMS_VALIDATION_ACTION = PREFIX + "SMS_VALIDATION_ACTION";
    public static final String SMS_VALIDATION_INIT = PREFIX + "SMS_VALIDATION_INIT";
    public static final String SMS_VALIDATION_MANUAL = PREFIX + "SMS_VALIDATION_MANUAL";
    public static final String INIT_FLASHCALL_VERIFICATION = PREFIX + "SERVICE_INIT_FLASHCALL_VERIFICATION";
    public static final String FLASH_CALL_ACTION = PREFIX + "FLASH_CALL_ACTION";
    public static final String FLASH_CALL_INIT = PREFIX + "FLASH_CALL_INIT";
    public static final String FLASH_CALL_RECEIVER_STOP = PREFIX + "FLASH_CALL_RECEIVER_STOP";
    public static final String SEND_MESSAGE = PREFIX + "sendMessage";
    public static final String SEND_MEDIA = PREFIX + "sendMedia";
    public static final String OUTGOING_MESSAGE = PREFIX + "message.outgoing";
    public static final String INIT_CALL_CLIENT = PREFIX + "initSinchClient";
    public static final String START_CALL = PREFIX + "START_CALL";
    public static final String STOP_CALL = PREFIX + "STOP_CALL";
    public static final String USER_MSISDN = PREFIX + "userMsisdn";
    /** The broadcast of a call's state to the in-call screen, with the state under CALL_STATE. */
    public static final String SERVICE_BROADCAST = PREFIX + "serviceBroadcast";
    public static final String CALL_STATE = PREFIX + "callState";
    public static final String MESSAGE_HISTORY_START = PREFIX + "MESSAGE_HISTORY_START";
    public static final String MESSAGE_HISTORY_END = PREFIX + "MESSAGE_HISTORY_END";
    public static final String IMPORTED_MESSAGES_COUNT = PREFIX + "IMPORTED_MESSAGES_COUNT";

    private JsonRequestManager mJsonRequestManager;
    private PreferencesManager mPreferencesManager;
    private boolean mWaitingForFlashCall;
    private VoiceCallClient mCallClient;
    private VoiceCallClient.Call mCall;

    @Override
    public void onCreate() {
        super.onCreate();
        mJsonRequestManager = JsonRequestManager.getInstance(this);
        mPreferencesManager = PreferencesManager.getInstance(this);
        // A new service has no call client and no call yet, whatever an earlier process left stored.
        mPreferencesManager.setSinchRunning(false);
        mPreferencesManager.setSinchCallInProgress(false);
        registerReceiver(mRegistrationReceiver, new IntentFilter(SMS_VALIDATION), REGISTRATION_PERMISSION, null);
        registerReceiver(mRegistrationReceiver, new IntentFilter(INIT_FLASHCALL_VERIFICATION), REGISTRATION_PERMISSION, null);
        registerReceiver(mPhoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        registerReceiver(mMessagingReceiver, new IntentFilter(SEND_MESSAGE));
        registerReceiver(mMessagingReceiver, new IntentFilter(SEND_MEDIA));
        registerReceiver(mCallReceiver, new IntentFilter(INIT_CALL_CLIENT));
        registerReceiver(mCallReceiver, new IntentFilter(START_CALL));
        registerReceiver(mCallReceiver, new IntentFilter(STOP_CALL));
        new Thread(new Runnable() {
            @Override
            public void run() {
                importMessageHistory();
            }
        }, "message-history").start();
    }

    /**
     * Imports the messages that the upgrade of a version-2 database kept, telling the screens
     * when it starts (with the count) and when it ends.
     */
    private void importMessageHistory() {
        // Opening the database runs its upgrade, which keeps the old messages for this import.
        getContentResolver().query(WasabeeContentProvider.CONTENT_URI_MESSAGES, null, null, null, null).close();
        if (!mPreferencesManager.shouldMigrateMessageHistory()) {
            return;
        }
        try {
            ArrayList<Message> messages = new MessageJsonReader().readJsonStream(
                    new ByteArrayInputStream(mPreferencesManager.getOldMessagesJson().getBytes("UTF-8")));
            sendBroadcast(new Intent(MESSAGE_HISTORY_START).putExtra(IMPORTED_MESSAGES_COUNT, messages.size()));
            DBMigrationUtils.createExternalStoragePrivateFile(this, messages);
            if (DBMigrationUtils.handleMessageHistoryMigration(this, messages)) {
                // Every conversation has a row in the contacts table: the number, which a later sync names.
                for (Message message : messages) {
                    String msisdn = message.incoming ? message.senderMsisdn : message.recipientMsisdn;
                    if (msisdn != null && WasabeeQueries.queryContact(this, msisdn) == null
                            && WasabeeQueries.queryConversationByMsisdn(this, msisdn) != null) {
                        Contact contact = new Contact();
                        contact.msisdn = msisdn;
                        contact.contactNumber = msisdn;
                        WasabeeDatabaseOperations.insertWasabeeContact(this, contact);
                    }
                }
                mPreferencesManager.setShouldMigrateMessageHistory(false);
            }
        } catch (IOException e) {
            Log.e(TAG, "Message history not imported", e);
        }
        sendBroadcast(new Intent(MESSAGE_HISTORY_END));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mRegistrationReceiver);
        unregisterReceiver(mPhoneStateReceiver);
        unregisterReceiver(mMessagingReceiver);
        unregisterReceiver(mCallReceiver);
        if (mCallClient != null) {
            mCallClient.terminate();
            mPreferencesManager.setSinchRunning(false);
        }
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
                        sendBroadcast(initiated, REGISTRATION_PERMISSION);
                    }
                }, failedListener(RegistrationFlashCallFragmentSecond.FLASH_CALL_STATUS, RegistrationFlashCallFragmentSecond.FLASH_CALL_FAILED));
            } else if (FLASH_CALL_RECEIVER_STOP.equals(intent.getStringExtra(FLASH_CALL_ACTION))) {
                mWaitingForFlashCall = false;
            }
        }
    };

    /** A phone call of the phone's own keeps the app from calling; while a flash call is awaited, the number that rings is the answer. */
    private final BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPreferencesManager.setOnGoingNativeCall(
                    !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)));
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

    private final BroadcastReceiver mMessagingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = intent.getParcelableExtra(OUTGOING_MESSAGE);
            if (SEND_MEDIA.equals(intent.getAction()) && message.url.isEmpty()) {
                uploadAndSend(message);
            } else {
                send(message);
            }
        }
    };

    /**
     * Sends the message as the envelope that MessagingParamsEncoder builds. A read or delivery
     * notice goes back to the other party and is not stored; a message is marked SENT or FAILED.
     */
    private void send(final Message message) {
        final boolean notice = message.isReadNotice() || message.isDelivery();
        Message outgoing = message.copy();
        if (notice) {
            outgoing.recipientMsisdn = message.incoming ? message.senderMsisdn : message.recipientMsisdn;
            outgoing.senderMsisdn = mPreferencesManager.getUserMsisdn();
        }
        outgoing.text = (message.isSMS() || message.isSmsAnonymous()
                ? MessagingParamsEncoder.getSmsRequestParams(outgoing)
                : MessagingParamsEncoder.getChatRequestParams(outgoing)).toString();
        Response.Listener<String> sent = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!notice) {
                    WasabeeDatabaseOperations.updateWasabeeMessageStatus(WasabeeService.this, message, Message.MessageState.SENT);
                }
            }
        };
        Response.ErrorListener failed = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Message not sent: " + error);
                if (!notice) {
                    WasabeeDatabaseOperations.updateWasabeeMessageStatus(WasabeeService.this, message, Message.MessageState.FAILED);
                }
            }
        };
        if (message.isInvitation()) {
            mJsonRequestManager.createInvitationRequest(sent, failed, outgoing);
        } else {
            mJsonRequestManager.createMessagingRequest(sent, failed, outgoing);
        }
    }

    /** Uploads the message's image, stores the URLs that the upload answers, then sends the message. */
    private void uploadAndSend(final Message message) {
        String encodedImage;
        try {
            InputStream in = getContentResolver().openInputStream(Uri.parse(message.localPathUri));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            encodedImage = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.w(TAG, "Image not readable", e);
            WasabeeDatabaseOperations.updateWasabeeMessageStatus(this, message, Message.MessageState.FAILED);
            return;
        }
        mJsonRequestManager.createPostImageRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                message.url = response.optString(RequestConstants.URL);
                message.previewUrl = response.optString("preview_url");
                WasabeeDatabaseOperations.updateWasabeeMediaMessageWithUrl(WasabeeService.this, message.id,
                        message.url, message.previewUrl);
                send(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                WasabeeDatabaseOperations.updateWasabeeMessageStatus(WasabeeService.this, message, Message.MessageState.FAILED);
            }
        }, encodedImage, message.localPathUri);
    }

    private final BroadcastReceiver mCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!STOP_CALL.equals(intent.getAction()) && (mCallClient == null || !mCallClient.isStarted())) {
                mCallClient = new VoiceCallClient(mPreferencesManager.getUserMsisdn());
                mCallClient.start();
                mPreferencesManager.setSinchRunning(true);
            }
            if (START_CALL.equals(intent.getAction()) && mCall == null) {
                String msisdn = intent.getStringExtra(USER_MSISDN);
                mCall = mCallClient.callPhoneNumber(msisdn, mCallListener);
                mPreferencesManager.setSinchCallInProgress(true);
            } else if (STOP_CALL.equals(intent.getAction()) && mCall != null) {
                mCall.hangup();
            }
        }
    };

    /** Tells the in-call screen of the call's states; when the call ends, logs it and refreshes the balance. */
    private final VoiceCallClient.CallListener mCallListener = new VoiceCallClient.CallListener() {
        @Override
        public void onCallProgressing(VoiceCallClient.Call call) {
            sendBroadcast(new Intent(SERVICE_BROADCAST).putExtra(CALL_STATE, call.getState().name()));
        }

        @Override
        public void onCallEstablished(VoiceCallClient.Call call) {
            sendBroadcast(new Intent(SERVICE_BROADCAST).putExtra(CALL_STATE, call.getState().name()));
        }

        @Override
        public void onCallEnded(VoiceCallClient.Call call) {
            mCall = null;
            mPreferencesManager.setSinchCallInProgress(false);
            logCall(call);
            sendBroadcast(new Intent(SERVICE_BROADCAST).putExtra(CALL_STATE, call.getState().name()));
            // The server has charged the call: its cost is asked for, then the new balance.
            mJsonRequestManager.createGetCallInfoRequest(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject callInfo) {
                    mJsonRequestManager.createCreditBalanceRequest(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject balance) {
                            mPreferencesManager.setUserCredits(balance.optInt("credits"));
                        }
                    }, logErrorListener());
                }
            }, logErrorListener(), call.getCallId());
        }
    };

    private void logCall(VoiceCallClient.Call call) {
        String msisdn = call.getRemoteNumber();
        Contact contact = WasabeeQueries.queryContact(this, msisdn);
        String name = contact == null ? msisdn : contact.name;
        PhoneCallAggregation aggregation = WasabeeQueries.queryPhoneCallAggregationByMsisdn(this, msisdn);
        String aggregationId = aggregation == null ? UUID.randomUUID().toString() : aggregation.id;
        if (aggregation == null) {
            WasabeeDatabaseOperations.insertPhoneCallAggregationToDB(this, aggregationId, msisdn, name);
        }
        PhoneCall phoneCall = new PhoneCall();
        phoneCall.id = UUID.randomUUID().toString();
        phoneCall.phoneCallAggregationId = aggregationId;
        phoneCall.contactMsisdn = msisdn;
        phoneCall.contactName = name;
        phoneCall.timestamp = DateTimeUtils.getJavaScriptFriendlyDateString(new Date(call.getStartTime()));
        phoneCall.duration = call.getDuration();
        phoneCall.incoming = false;
        WasabeeDatabaseOperations.insertPhoneCallToDB(this, phoneCall);
    }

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
                            ? RegistrationSMSFragment.SMS_FAILED : RegistrationFlashCallFragmentSecond.FLASH_CALL_FAILED), REGISTRATION_PERMISSION);
                    return;
                }
                mPreferencesManager.setAuthToken(token);
                mPreferencesManager.setForceUserRegistration(false);
                mPreferencesManager.setUserRegistered(true);
                sendBroadcast(statusIntent(action, status), REGISTRATION_PERMISSION);
            }
        };
    }

    private Response.ErrorListener failedListener(final String action, final String status) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Validation failed: " + error);
                sendBroadcast(statusIntent(action, status), REGISTRATION_PERMISSION);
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

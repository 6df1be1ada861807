/*
 * Runs the flash-call verification step for the MSISDN saved by the previous step. In
 * onActivityCreated it turns a leading "00" into "+", shows the number and broadcasts a start
 * request under the registration permission. A receiver registered in onResume then handles status
 * broadcasts: an initiated status starts a countdown, a failed status or the timer running out
 * shows a non-cancelable failure dialog, and success reports completion to the host. The receiver
 * stays registered until a failure or timeout is followed by onPause, or until onDetach.
 * hasTimerFinished and isReceiverRegistered tie these callbacks together.
 */
package mobile.app.wasabee.UI.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.RegistrationBaseFragment;
import mobile.app.wasabee.UI.dialog.PhoneConfirmationFailureDialog;
import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.listener.OnDialogDismissListener;
import mobile.app.wasabee.listener.RegistrationProgressListener;
import mobile.app.wasabee.service.WasabeeService;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeMixPanel;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFlashCallFragmentSecond extends RegistrationBaseFragment implements OnDialogDismissListener{

    public final static String FRAGMENT_TAG = "RegistrationFlashCallFragmentSecond";

    /**
     * Action of the status broadcasts, and also the extra key that holds one of the INITIATED,
     * SUCCEEDED or FAILED values.
     */
    public static final String FLASH_CALL_STATUS = "RegistrationFlashCallFragmentSecond.FLASH_CALL_STATUS";
    public static final String FLASH_CALL_INITIATED = "RegistrationFlashCallFragmentSecond.FLASH_CALL_INITIATED";
    public static final String FLASH_CALL_SUCCEEDED = "RegistrationFlashCallFragmentSecond.FLASH_CALL_SUCCEEDED";
    public static final String FLASH_CALL_FAILED = "RegistrationFlashCallFragmentSecond.FLASH_CALL_FAILED";
    /**
     * Extra key for the countdown length in seconds carried by an INITIATED broadcast.
     */
    public static final String FLASH_CALL_TIMEOUT = "RegistrationFlashCallFragmentSecond.FLASH_CALL_TIMEOUT";

    private static final int DIALOG_FRAGMENT = 2;
    /**
     * Default countdown length in seconds, used when the broadcast gives no timeout or a value of
     * zero or less.
     */
    private static final int TIMEOUT_DURATION =  30;

    private RegistrationProgressListener mRegistrationProgressListener;
    private Context mContext;

    private String mUserMsisdn;
    private PreferencesManager mPreferencesManager;

    private TextView mUserMsisdnTextView;
    private CountDownTimer mCountDownTimer;
    private int mFlashCallTimeout;
    /**
     * Set to true once the attempt has ended through timeout or failure; onPause only tears down
     * the timer and receiver when it is true.
     */
    private boolean hasTimerFinished = false;
    private boolean isReceiverRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flashcall_step2, container, false);
        mUserMsisdnTextView = (TextView) view.findViewById(R.id.user_msisdn_txt);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mUserMsisdn = mPreferencesManager.getUserMsisdn();
        // For example "00445550100" becomes "+445550100"; a number already starting with "+" is
        // left as it is.
        if (mUserMsisdn.startsWith("00")){
            mUserMsisdn = "+" + mUserMsisdn.substring(2);
        }
        mUserMsisdnTextView.setText(mUserMsisdn);
        Intent initFCVerificationIntent = new Intent("mobile.app.wasabee.service.SERVICE_INIT_FLASHCALL_VERIFICATION");
        initFCVerificationIntent.putExtra("mobile.app.wasabee.service.userMsisdn", mUserMsisdn);
        initFCVerificationIntent.putExtra("mobile.app.wasabee.service.FLASH_CALL_ACTION", "mobile.app.wasabee.service.FLASH_CALL_INIT");
        getActivity().sendBroadcast(initFCVerificationIntent, WasabeeService.REGISTRATION_PERMISSION);
        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(FLASH_CALL_STATUS);
        // The highest priority puts this receiver first when a status broadcast is delivered in
        // order.
        filter.setPriority(Integer.MAX_VALUE);
        // The receiver stays registered while the call's screen covers this one, so it is registered once
        if (!isReceiverRegistered) {
            getActivity().registerReceiver(mFlashCallStatusListener, filter, WasabeeService.REGISTRATION_PERMISSION, null);
            isReceiverRegistered = true;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        WasabeeApplication.getInstance().cancelPendingRequests("WasabeeApplication");
        if (isReceiverRegistered) {
            mContext.unregisterReceiver(mFlashCallStatusListener);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While an attempt is still running, pausing keeps the timer, requests and receiver alive.
        if (hasTimerFinished) {
            stopFlashCallCountdown();
            WasabeeApplication.getInstance().cancelPendingRequests("WasabeeApplication");
            getActivity().unregisterReceiver(mFlashCallStatusListener);
            isReceiverRegistered = false;
        }
    }

    private void hideSoftKeyboard() {
        ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void initFlashCallCountdown() {
        // A timeout of 45 from the broadcast gives a 45000 ms countdown with one tick each second;
        // a timeout of 0 falls back to 30 seconds.
        int timeoutDuration = (mFlashCallTimeout > 0) ? mFlashCallTimeout : TIMEOUT_DURATION;
        mCountDownTimer = new CountDownTimer(timeoutDuration * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d("FLASHCALL TIMER", String.valueOf(millisUntilFinished / 1000));
                // Each tick clears the flag, so a new countdown counts as not finished even after
                // an earlier one ended.
                hasTimerFinished = false;
            }

            public void onFinish() {
                // Set before anything else, so that if the steps below fail the next onPause still
                // tears down.
                hasTimerFinished = true;
                try {
                    Intent initFCVerificationIntent = new Intent("mobile.app.wasabee.service.SERVICE_INIT_FLASHCALL_VERIFICATION");
                    // Tells the verification service to stop listening for the call, and sends no
                    // MSISDN.
                    initFCVerificationIntent.putExtra("mobile.app.wasabee.service.FLASH_CALL_ACTION", "mobile.app.wasabee.service.FLASH_CALL_RECEIVER_STOP");
                    getActivity().sendBroadcast(initFCVerificationIntent, WasabeeService.REGISTRATION_PERMISSION);
                    showPhoneFailureDialog();
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        mCountDownTimer.start();
    }

    private void stopFlashCallCountdown(){
        if (mCountDownTimer != null){
            mCountDownTimer.cancel();
        }
    }


    private void showPhoneFailureDialog() {
        // Skipped when detached, because the dialog needs the activity's fragment manager.
        if(isAdded()) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Remove any previous dialogs
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("PhoneConfirmationFailureDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Add the dialog fragment to the transaction
            DialogFragment newFragment = new PhoneConfirmationFailureDialog();
            Bundle b = new Bundle();
            // Only a leading "00" stands for the international prefix
            String formattedNumber = mUserMsisdn.startsWith("00") ? "+" + mUserMsisdn.substring(2) : mUserMsisdn;
            formattedNumber = (formattedNumber == null) ? mUserMsisdn : formattedNumber;
            b.putString("phone", (formattedNumber == null) ? mUserMsisdn : formattedNumber);
            newFragment.setArguments(b);
            newFragment.setTargetFragment(this, DIALOG_FRAGMENT);
            // Not cancelable, so the user has to pick one of the dialog's buttons, and each leads
            // to a listener call below.
            newFragment.setCancelable(false);
            // Show the failure dialog
            newFragment.show(ft, "PhoneConfirmationFailureDialog");
        }
    }

    @Override
    public void onDialogPositiveButtonPressed(Class c) {
        // The positive answer hands control back to the host's failure handling.
        mRegistrationProgressListener.onFlashCallFailed();
    }

    @Override
    public void onDialogNegativeButtonPressed(Class c) {
        // The negative answer asks the host to restart registration.
        mRegistrationProgressListener.onRegistrationInit();
    }

    private BroadcastReceiver mFlashCallStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String flashCallStatus = intent.getStringExtra(FLASH_CALL_STATUS);
            // The status extra must be present: switching on a null String throws
            // NullPointerException. Unknown values are ignored.
            switch (flashCallStatus) {
                case FLASH_CALL_INITIATED:
                    // Stored in the field that initFlashCallCountdown reads; if the extra is
                    // missing, the default of 30 seconds is used.
                    mFlashCallTimeout = intent.getIntExtra(FLASH_CALL_TIMEOUT, TIMEOUT_DURATION);
                    initFlashCallCountdown();
                    break;
                case FLASH_CALL_FAILED:
                    // Marks the attempt as over so the next onPause stops the timer and
                    // unregisters the receiver.
                    hasTimerFinished = true;
                    stopFlashCallCountdown();
                    showPhoneFailureDialog();
                    break;
                case FLASH_CALL_SUCCEEDED:
                    // Completion is reported before the countdown is stopped; the MSISDN tracked
                    // comes from preferences, without the "+" rewrite.
                    mRegistrationProgressListener.onRegistrationComplete();
                    WasabeeMixPanel.TrackDataPoint(getActivity(), WasabeeMixPanel.TrackTypes.TrackFunnel, "Sinch Validation", mPreferencesManager.getUserMsisdn());
                    stopFlashCallCountdown();
                    break;
            }
        }
    };

    /**
     * On a successful token response, stops the countdown, stores the "token" field and reports
     * completion. A response without "token" is logged and nothing else happens.
     */
    private Response.Listener<JSONObject> createGetAuthenticationTokenRequestSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                stopFlashCallCountdown();
                try {
                    String authToken = response.getString("token");
                    mPreferencesManager.setAuthToken(authToken);
                    hideSoftKeyboard();
                    mRegistrationProgressListener.onRegistrationComplete();
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Acts only on errors that carry an HTTP response, such as server errors. A 401 also flags the
     * user to register again and marks them as unregistered. Errors without a response, such as
     * timeouts, are ignored.
     */
    private Response.ErrorListener createGetAuthenticationTokenRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    mRegistrationProgressListener.onFlashCallFailed();
                    switch (error.networkResponse.statusCode) {
                        case 401:
                            mPreferencesManager.setForceUserRegistration(true);
                            mPreferencesManager.setUserRegistered(false);
                            break;
                    }
                }
            }
        };
    }
}

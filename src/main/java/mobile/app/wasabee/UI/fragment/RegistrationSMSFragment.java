/*
 * Runs the SMS verification step of registration: it broadcasts a request for a code, starts a
 * three-minute countdown, and listens for status broadcasts that fill in, clear or confirm the
 * code. The user can also submit the code from the verify button or the keyboard's Next/Done
 * action, which broadcasts it for manual validation. The receiver is registered in onResume and
 * unregistered in onPause, where the countdown is also stopped. On resume, the
 * isCountDownTimerRunning flag and the pending and failed flags stored in PreferencesManager
 * decide whether to send a fresh request and restart the timer. Outcomes go to the hosting
 * activity, which must implement RegistrationProgressListener.
 */
package mobile.app.wasabee.UI.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.base.RegistrationBaseFragment;
import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.listener.RegistrationProgressListener;
import mobile.app.wasabee.service.WasabeeService;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeMixPanel;

public class RegistrationSMSFragment extends RegistrationBaseFragment {
    public static final String FRAGMENT_TAG = "RegistrationSMSFragment";

    /**
     * Serves both as the broadcast action the receiver filters on in onResume and as the extra key
     * that holds one of the three status values below.
     */
    public static final String SMS_STATUS = FRAGMENT_TAG + ".SMS_STATUS";
    public static final String SMS_RECEIVED = FRAGMENT_TAG + ".SMS_RECEIVED";
    public static final String SMS_FAILED = FRAGMENT_TAG + ".SMS_FAILED";
    public static final String SMS_VALIDATED = FRAGMENT_TAG + ".SMS_VALIDATED";
    /**
     * Extra key for the code, used by incoming SMS_RECEIVED broadcasts and by the outgoing manual
     * validation broadcast in handleNextAction.
     */
    public static final String SMS_REGISTRATION_CODE = FRAGMENT_TAG + ".SMS_REGISTRATION_CODE";

    private EditText mPinCodeEditText;
    private Button mVerifyPinButton;
    private TextView mCountDownTextView;
    private CountDownTimer mCountDownTimer;
    private RegistrationProgressListener mRegistrationProgressListener;
    /**
     * True only between initRegistrationCountDown starting a timer and that timer finishing or
     * being cancelled; onResume reads it so it does not start a second request and timer.
     */
    private boolean isCountDownTimerRunning = false;

    private Context mContext;
    private PreferencesManager mPreferencesManager;

    private static final int TIMEOUT_DURATION = 180;

    /**
     * Dispatches on the status extra: a received code is only placed in the field, a failure
     * clears the field and reports it, and a validation ends the step; any other status value is
     * ignored.
     */
    private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {

            String status = data.getStringExtra(SMS_STATUS);

            switch (status) {
                case SMS_RECEIVED: {
                    String registrationCode = data.getStringExtra(SMS_REGISTRATION_CODE);
                    // This does not submit anything, because the text watcher does nothing; the
                    // user still confirms with the button or the keyboard action.
                    mPinCodeEditText.setText(registrationCode);
                    break;
                }
                case SMS_FAILED:
                    mPinCodeEditText.setText("");
                    mRegistrationProgressListener.onMessageFail();
                    break;

                case SMS_VALIDATED:
                    // Cancelling first keeps onFinish from later reporting a timeout after the
                    // code was already accepted.
                    stopRegistrationCountDown();
                    hideSoftKeyboard();
                    WasabeeMixPanel.TrackDataPoint(getActivity(), WasabeeMixPanel.TrackTypes.TrackFunnel, "SMS Validation", mPreferencesManager.getUserMsisdn());
                    mRegistrationProgressListener.onRegistrationComplete();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registration_sms, container, false);

        mPinCodeEditText = (EditText) view.findViewById(R.id.registration_sms_code_editTxt);
        mCountDownTextView = (TextView) view.findViewById(R.id.registration_sms_countdown_txt);
        mVerifyPinButton = (Button) view.findViewById(R.id.verify_pin_btn);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        // The cast throws ClassCastException if the host activity does not implement
        // RegistrationProgressListener.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();

        // Show soft keyboard when we arrive to this fragment
        mPinCodeEditText.requestFocus();
        showSoftKeyboard();

        // Add listener to handle the edit text string change
        mPinCodeEditText.addTextChangedListener(setUpTextWatcher());

        // Add listener to handle entered key call backs
        mPinCodeEditText.setOnEditorActionListener(setupOnEditorActionListener());

        // Add listener to handle verify button clicks
        mVerifyPinButton.setOnClickListener(setupVerifyButtonOnClickListener());

        // Send a new registration request unless a validation is already pending with the countdown running
        if (!mPreferencesManager.isRegistrationCodeValidationPending() || mPreferencesManager.didRegistrationSmsFail() || !isCountDownTimerRunning) {
            sendRegistrationRequest();
            initRegistrationCountDown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(SMS_STATUS);
        // High integer value to ensure it's called first
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Only senders holding REGISTRATION_PERMISSION can reach this receiver, and the null
        // handler makes onReceive run on the main thread, so it can update views directly.
        mContext.registerReceiver(mSmsReceiver, intentFilter, WasabeeService.REGISTRATION_PERMISSION, null);

        // if registration still not completed but has fail to retrieve the SMS code:
        // 1- Send a new registration request
        // 2- Reset the countdown timer
        if (!isCountDownTimerRunning && (!mPreferencesManager.isRegistrationCodeValidationPending() || mPreferencesManager.didRegistrationSmsFail())) {
            sendRegistrationRequest();
            initRegistrationCountDown();
            showSoftKeyboard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver only updates views while the
        // fragment is resumed.
        mContext.unregisterReceiver(mSmsReceiver);
        // A countdown never survives a pause; onResume restarts it only when the stored flags call
        // for a new request.
        stopRegistrationCountDown();
        WasabeeApplication.getInstance().cancelPendingRequests("WasabeeApplication");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        WasabeeApplication.getInstance().cancelPendingRequests("WasabeeApplication");
    }

    private TextWatcher setUpTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               /* Left empty intentionally */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               /* Left empty intentionally */
            }

            @Override
            public void afterTextChanged(Editable s) {
               /* Left empty intentionally */
            }
        };
    }

    private void initRegistrationCountDown() {

        // Runs for 180000 ms in total and ticks once every 1000 ms.
        mCountDownTimer = new CountDownTimer(180000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d("TIME", String.valueOf(millisUntilFinished / 1000));

                // Converts the remaining time to minutes and zero-padded seconds; for example,
                // 125400 ms is 125 s, which gives 2 minutes and 5 seconds and is shown as "2:05".
                int mins = (int) ((millisUntilFinished / 1000) / 60);
                int secs = (int) ((millisUntilFinished / 1000) % 60);
                mCountDownTextView.setText(String.valueOf(mins) + ":" + String.format("%02d", secs));
            }

            public void onFinish() {
                // Show toast alert if still attached, then mark the SMS registration as failed
                if (isAdded()) {
                    // getResources throws once the fragment is detached, so the toast is skipped
                    // then, while the flags below are still updated.
                    Toast.makeText(mContext, getResources().getString(R.string.registration_time_out_alert), Toast.LENGTH_SHORT).show();
                }
                isCountDownTimerRunning = false;
                // Setting failed and pending to true makes the next onResume check pass (timer not
                // running, SMS failed), so it sends a new request and restarts the countdown.
                mPreferencesManager.setRegistrationSmsFailed(true);
                mPreferencesManager.setRegistrationCodeValidationPending(true);

                mRegistrationProgressListener.onMessageFail();
            }

        };
        // The flag is set before start so that onResume and onActivityCreated see a running
        // countdown immediately.
        isCountDownTimerRunning = true;
        mCountDownTimer.start();
    }

    private void handleNextAction() {

        // Both getActivity and getResources need the fragment to be attached, so nothing happens
        // when it is not.
        if (isAdded()) {

            // The code must be non-empty and contain at least one digit; "ab" is rejected with a
            // toast, while "a1" passes and is broadcast unchanged, letters included. Whether it is
            // accepted comes back later to mSmsReceiver as SMS_VALIDATED or SMS_FAILED.
            String code = mPinCodeEditText.getText().toString();

            // Make sure the code entered isn't empty and contains digits

            if (!code.isEmpty() && !code.replaceAll("[^\\d]", "").isEmpty()) {

                Intent intent = new Intent("mobile.app.wasabee.service.SMS_VALIDATION");
                intent.putExtra("mobile.app.wasabee.service.SMS_VALIDATION_ACTION", "mobile.app.wasabee.service.SMS_VALIDATION_MANUAL");
                intent.putExtra(SMS_REGISTRATION_CODE, code);
                getActivity().sendBroadcast(intent, WasabeeService.REGISTRATION_PERMISSION);

            } else {
                Toast.makeText(mContext, getResources().getString(R.string.no_registration_code_entered_alert), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the field's window token, so the field must still be attached to a window.
        imm.hideSoftInputFromWindow(mPinCodeEditText.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request, so the system may decline to show the keyboard.
        imm.showSoftInput(mPinCodeEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void sendRegistrationRequest() {
        // Uses the same action and permission as the manual validation, but sends the INIT value
        // and no code extra.
        Intent intent = new Intent("mobile.app.wasabee.service.SMS_VALIDATION");
        intent.putExtra("mobile.app.wasabee.service.SMS_VALIDATION_ACTION", "mobile.app.wasabee.service.SMS_VALIDATION_INIT");
        getActivity().sendBroadcast(intent, WasabeeService.REGISTRATION_PERMISSION);
    }

    private void stopRegistrationCountDown() {
        // The timer is created only by initRegistrationCountDown, so it can still be null if no
        // request was sent yet.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isCountDownTimerRunning = false;
        }
    }

    private View.OnClickListener setupVerifyButtonOnClickListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleNextAction();
            }
        };
    }

    private View.OnClickListener setupSkipButtonOnClickListener() {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isCountDownTimerRunning = false;
                mPreferencesManager.setRegistrationSmsFailed(true);
                mPreferencesManager.setRegistrationCodeValidationPending(true);
                mRegistrationProgressListener.onMessageFail();
            }
        };
    }

    private TextView.OnEditorActionListener setupOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // The mask removes IME flag bits so only the action value is compared; other
                // actions return false and fall through to the default handling.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                        handleNextAction();
                        handled = true;
                        break;
                }

                return handled;
            }
        };
    }
}

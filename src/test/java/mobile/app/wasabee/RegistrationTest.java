package mobile.app.wasabee;

import static mobile.app.wasabee.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import backend.WasabeeBackend;
import mobile.app.wasabee.UI.activity.ExistingChatsActivity;
import mobile.app.wasabee.UI.activity.MultilevelActivity;
import mobile.app.wasabee.UI.activity.RegistrationActivityNew;
import mobile.app.wasabee.UI.fragment.RegistrationFailedFragment;
import mobile.app.wasabee.UI.fragment.RegistrationFlashCallFragmentSecond;
import mobile.app.wasabee.UI.fragment.RegistrationSMSFragment;
import mobile.app.wasabee.UI.fragment.RegistrationSuccessFragment;
import mobile.app.wasabee.util.InstallReferrerReceiver;
import mobile.app.wasabee.util.PreferencesManager;

/** Registration of a new user through the screens, the app's service and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final String MSISDN = "004915123456789";

    private WasabeeBackend backend;
    private Context app;
    private PreferencesManager preferences;
    private ActivityController<RegistrationActivityNew> controller;
    private RegistrationActivityNew registration;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferencesManager.getInstance(app);
        TestBackend.createAppService();
        // What the splash screen leaves behind for a device that the backend doesn't know.
        preferences.setAppVersion(1);
        preferences.setSplashScreenPassed(true);
        preferences.setForceUserRegistration(true);
    }

    private void withSim(boolean present) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(present ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(telephony).setSimCountryIso(present ? "de" : "");
        preferences.setSimCardEnabled(present);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        idle();
        return registration.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void clickDialogButton(String tag, int button) {
        idle();
        DialogFragment dialog = (DialogFragment) registration.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    /** Types the number in the first step and confirms it. */
    private void enterNumber(String number) {
        idle();
        ((EditText) registration.findViewById(R.id.registration_new_code_editText)).setText(number);
        registration.findViewById(R.id.registration_new_proceed_btn).performClick();
        clickDialogButton("PhoneConfirmationDialogFragment", AlertDialog.BUTTON_POSITIVE);
    }

    private void startRegistration() {
        controller = Robolectric.buildActivity(RegistrationActivityNew.class).setup();
        registration = controller.get();
    }

    private void assertRegisteredAndShownTheBalance() throws Exception {
        waitFor(() -> preferences.isUserRegistered() && preferences.getAuthToken() != null);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertNotNull(StartTest.started(registration, ExistingChatsActivity.class));
        ExistingChatsActivity main = Robolectric.buildActivity(ExistingChatsActivity.class).setup().get();
        waitFor(() -> main.<android.widget.TextView>findViewById(R.id.userCreditsTextView).getText().toString()
                .contains(String.valueOf(WasabeeBackend.REGISTRATION_CREDITS)));
    }

    @Test
    public void knownNumberCompletesAtOnceAndEmptyNumberIsRefused() throws Exception {
        withSim(true);
        backend.validateDevice(preferences.getUserDeviceId(), MSISDN);
        startRegistration();
        registration.findViewById(R.id.registration_new_proceed_btn).performClick();
        assertEquals(app.getString(R.string.invalid_phone_number_entered_alert), ShadowToast.getTextOfLatestToast());
        enterNumber("151 23456789");
        assertEquals(MSISDN, preferences.getUserMsisdn());
        assertRegisteredAndShownTheBalance();
    }

    @Test
    public void smsCodeRegistersAfterAWrongCodeAndARetry() throws Exception {
        withSim(false);
        startRegistration();
        // Without a SIM the user picks the country.
        AutoCompleteTextView country = registration.findViewById(R.id.country_spinner);
        ListAdapter countries = country.getAdapter();
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItem(i).equals("Germany")) {
                country.getOnItemClickListener().onItemClick(null, null, i, i);
            }
        }
        enterNumber("151 23456789");
        waitFor(() -> shown() instanceof RegistrationSMSFragment && backend.getSmsCode(MSISDN) != null);

        ((EditText) registration.findViewById(R.id.registration_sms_code_editTxt)).setText("x" + backend.getSmsCode(MSISDN) + "1");
        registration.findViewById(R.id.verify_pin_btn).performClick();
        waitFor(() -> shown() instanceof RegistrationFailedFragment);
        registration.findViewById(R.id.registration_failed_retry_btn).performClick();
        waitFor(() -> shown() instanceof RegistrationSMSFragment && backend.getSmsCode(MSISDN) != null);

        ((EditText) registration.findViewById(R.id.registration_sms_code_editTxt)).setText(backend.getSmsCode(MSISDN));
        registration.findViewById(R.id.verify_pin_btn).performClick();
        assertRegisteredAndShownTheBalance();
    }

    private void ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    private long flashCallStatusReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction(RegistrationFlashCallFragmentSecond.FLASH_CALL_STATUS)).count();
    }

    @Test
    public void flashCallRegistersAndAWrongCallerLeadsToTheSmsStep() throws Exception {
        withSim(true);
        startRegistration();
        enterNumber("151 23456789");
        waitFor(() -> shown() instanceof RegistrationFlashCallFragmentSecond && backend.getFlashCaller(MSISDN) != null);
        // The user leaves the step and comes back while the call is awaited: one receiver listens.
        controller.pause().resume();
        assertEquals(1, flashCallStatusReceivers());
        waitFor(() -> {
            ring("+4930999");
            return backend.getFlashCaller(MSISDN) == null;
        });
        waitFor(() -> registration.getSupportFragmentManager().findFragmentByTag("PhoneConfirmationFailureDialog") != null);
        // The failure stops the countdown (the backend gives 30 s), whose end would show the dialog again.
        Fragment failure = registration.getSupportFragmentManager().findFragmentByTag("PhoneConfirmationFailureDialog");
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        assertSame(failure, registration.getSupportFragmentManager().findFragmentByTag("PhoneConfirmationFailureDialog"));
        clickDialogButton("PhoneConfirmationFailureDialog", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shown() instanceof RegistrationSMSFragment);
        assertEquals(0, flashCallStatusReceivers());

        // Back to the number, and the call from the backend's number this time.
        registration.onRegistrationInit();
        enterNumber("151 23456789");
        waitFor(() -> shown() instanceof RegistrationFlashCallFragmentSecond && backend.getFlashCaller(MSISDN) != null);
        final String caller = backend.getFlashCaller(MSISDN);
        // The phone rings until the app, told that the call is on its way, answers it.
        waitFor(() -> {
            ring(caller);
            return preferences.isUserRegistered();
        });
        assertRegisteredAndShownTheBalance();
    }

    @Test
    public void theSignUpsPreferencesOutliveTheFlashCallStepThatCancelsRequests() throws Exception {
        withSim(true);
        startRegistration();
        enterNumber("151 23456789");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                RegistrationFlashCallFragmentSecond.FLASH_CALL_INITIATED.equals(
                        intent.getStringExtra(RegistrationFlashCallFragmentSecond.FLASH_CALL_STATUS))));
        Fragment flashCallStep = shown();
        // The backend answers nothing while the test holds it: the app asks about the call ...
        synchronized (backend) {
            ring(backend.getFlashCaller(MSISDN));
        }
        // ... the backend answers, and the app reads the answer only when its main looper runs.
        while (backend.getRequestCount("/validate/by/flashcall") == 0) {
            Thread.sleep(20);
        }
        // Registration completes, and the preferences request waits until the flash-call step has gone.
        synchronized (backend) {
            waitFor(() -> shown() instanceof RegistrationSuccessFragment);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            assertNull(flashCallStep.getActivity());
        }
        waitFor(() -> preferences.getMultilevelLevel3Credits() == 2);
        assertEquals(10, preferences.getMultilevelLevel1Credits());
        assertEquals(5, preferences.getMultilevelLevel2Credits());

        MultilevelActivity network = Robolectric.buildActivity(MultilevelActivity.class).setup().get();
        waitFor(() -> "0 people, 2 credits each".equals(network.<TextView>findViewById(R.id.multilevel_level_3_person_credits).getText().toString()));
        assertEquals("0 people, 10 credits each", network.<TextView>findViewById(R.id.multilevel_level_1_person_credits).getText().toString());
        assertEquals("0 people, 5 credits each", network.<TextView>findViewById(R.id.multilevel_level_2_person_credits).getText().toString());
        assertEquals("17", network.<TextView>findViewById(R.id.multilevel_total_credits).getText().toString());
    }

    @Test
    public void completionReportsTheReferrersAndStoresThePreferences() throws Exception {
        new InstallReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dinvite%26sid%3Dcpa42%26utm_content%3Dwasabee_f00d"));
        withSim(true);
        backend.validateDevice(preferences.getUserDeviceId(), MSISDN);
        startRegistration();
        enterNumber("151 23456789");
        waitFor(() -> "f00d".equals(backend.getReferrer(MSISDN)) && backend.getCpaConversions(MSISDN).contains("cpa42")
                && preferences.getMultilevelLevel1Credits() > 0);
        assertTrue(preferences.isUserRegistered());
    }
}

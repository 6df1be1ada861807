package mobile.app.wasabee;

import static mobile.app.wasabee.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.WasabeeBackend;
import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.UI.activity.ChatActivity;
import mobile.app.wasabee.UI.activity.CreditsTransactionActivity;
import mobile.app.wasabee.UI.activity.DialPadActivity;
import mobile.app.wasabee.UI.activity.DialerActivityLollipop;
import mobile.app.wasabee.UI.activity.DisclaimerActivity;
import mobile.app.wasabee.UI.activity.EarnCreditsActivity;
import mobile.app.wasabee.UI.activity.ExistingChatsActivity;
import mobile.app.wasabee.UI.activity.MultilevelActivity;
import mobile.app.wasabee.UI.activity.RegistrationActivityNew;
import mobile.app.wasabee.UI.activity.SplashScreenActivity;
import mobile.app.wasabee.UI.dialog.CallContactDialogFragment;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.PreferencesManager;

/** The start: launcher, splash and sign-in against the backend stand-in, the main screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String MSISDN = "004915123456789";

    private WasabeeBackend backend;
    private Context app;
    private PreferencesManager preferences;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferencesManager.getInstance(app);
    }

    /** The screen of the given class that was started since the last call, or null; the others are dropped. */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        Intent found = null;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (found == null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                found = intent;
            }
        }
        return found;
    }

    private SplashScreenActivity firstRunSplash() {
        ExistingChatsActivity launcher = Robolectric.buildActivity(ExistingChatsActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = started(launcher, SplashScreenActivity.class);
        assertNotNull(next);
        return Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get();
    }

    @Test
    public void firstRunSignsInAndShowsTheBalance() throws Exception {
        backend.validateDevice(preferences.getUserDeviceId(), MSISDN);
        final SplashScreenActivity splash = firstRunSplash();
        splash.findViewById(R.id.splashscreen_continue_button).performClick();
        waitFor(() -> splash.isFinishing());
        assertNotNull(started(splash, ExistingChatsActivity.class));
        assertNotNull(preferences.getAuthToken());

        ExistingChatsActivity main = Robolectric.buildActivity(ExistingChatsActivity.class).setup().get();
        assertFalse(main.isFinishing());
        final TextView credits = main.findViewById(R.id.userCreditsTextView);
        waitFor(() -> credits.getText().toString().contains(String.valueOf(WasabeeBackend.REGISTRATION_CREDITS)));
        assertEquals(WasabeeBackend.REGISTRATION_CREDITS, preferences.getUserCredits());
        waitFor(() -> WasabeeQueries.areCallRatesFetched(app) && backend.getGcmRegistrationId(MSISDN) != null);
    }

    @Test
    public void unknownDeviceIsSentToRegistration() throws Exception {
        final SplashScreenActivity splash = firstRunSplash();
        splash.findViewById(R.id.splashscreen_continue_button).performClick();
        waitFor(() -> splash.isFinishing());
        assertNotNull(started(splash, RegistrationActivityNew.class));
        assertTrue(preferences.shouldForceRegistration());
    }

    @Test
    public void aRequestWhoseTokenCantBeRenewedFailsWithTheRenewalsError() throws Exception {
        // The stored token is unknown and so is the device, so the renewal is refused as well.
        preferences.setAuthToken("expired");
        final com.android.volley.VolleyError[] failure = new com.android.volley.VolleyError[1];
        JsonRequestManager.getInstance(app).createCreditBalanceRequest(response -> { }, error -> failure[0] = error);
        waitFor(() -> failure[0] != null);
        assertEquals(1, backend.getRequestCount("/auth/local/device"));
        assertEquals(401, failure[0].networkResponse.statusCode);
    }

    @Test
    public void noConnectionShowsTheToastAndSendsNothing() {
        SplashScreenActivity splash = firstRunSplash();
        int requests = backend.getRequestCount("/auth/local/device");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        splash.findViewById(R.id.splashscreen_continue_button).performClick();
        assertEquals(app.getString(R.string.no_internet_connection_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        assertEquals(requests, backend.getRequestCount("/auth/local/device"));
    }

    /** A registered user past the splash screen. */
    private ExistingChatsActivity signedInMainScreen() throws Exception {
        TestBackend.signIn(backend, MSISDN);
        ExistingChatsActivity main = Robolectric.buildActivity(ExistingChatsActivity.class).setup().get();
        waitFor(() -> preferences.getUserCredits() == WasabeeBackend.REGISTRATION_CREDITS);
        return main;
    }

    @Test
    public void drawerOpensTheHistoryWithTheBackendsEventsAndTheOtherScreens() throws Exception {
        ExistingChatsActivity main = signedInMainScreen();
        started(main, Activity.class);
        ListView drawer = main.findViewById(R.id.left_drawer_listView);
        shadowOf(drawer).performItemClick(2);
        assertNotNull(started(main, CreditsTransactionActivity.class));
        final CreditsTransactionActivity historyScreen = Robolectric.buildActivity(CreditsTransactionActivity.class).setup().get();
        final ListView events = historyScreen.findViewById(android.R.id.list);
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getCount() == 1);

        main.findViewById(R.id.footer_disclaimer_textView).performClick();
        assertNotNull(started(main, DisclaimerActivity.class));
        shadowOf(drawer).performItemClick(7);
        assertNotNull(started(main, EarnCreditsActivity.class));
        EarnCreditsActivity earn = Robolectric.buildActivity(EarnCreditsActivity.class).setup().get();
        earn.findViewById(R.id.earn_credits_multilevel_btn).performClick();
        assertNotNull(started(earn, MultilevelActivity.class));
    }

    @Test
    public void dialPadShowsTheRateThenCallsTheTypedNumber() throws Exception {
        signedInMainScreen();
        waitFor(() -> WasabeeQueries.areCallRatesFetched(app));
        DialPadActivity dialPad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        ((EditText) dialPad.findViewById(R.id.dialpad_number_edittext)).setText("+49 1512 3456789");
        dialPad.findViewById(R.id.dialpad_call_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment rateDialog = (DialogFragment) dialPad.getSupportFragmentManager().findFragmentByTag(CallContactDialogFragment.DIALOG_TAG);
        AlertDialog dialog = (AlertDialog) rateDialog.getDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent call = started(dialPad, DialerActivityLollipop.class);

        DialerActivityLollipop dialer = Robolectric.buildActivity(DialerActivityLollipop.class, call).setup().get();
        assertEquals("+49 1512 3456789", ((TextView) dialer.findViewById(R.id.dialer_contact_number)).getText().toString());

        // A user who hasn't registered is sent to registration, and no call starts.
        preferences.setUserRegistered(false);
        dialPad.findViewById(R.id.dialpad_call_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) dialPad.getSupportFragmentManager().findFragmentByTag(CallContactDialogFragment.DIALOG_TAG))
                .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(RegistrationActivityNew.class.getName(), shadowOf(dialPad).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(dialPad).getNextStartedActivity());
    }

    @Test
    public void aTapOnTheFreeCreditsButtonKeepsItsPlaceAndOpensTheOffers() throws Exception {
        java.util.HashMap<String, Integer> margins = new java.util.HashMap<String, Integer>();
        margins.put("floatingWidth", 300);
        margins.put("floatingHeight", 400);
        preferences.setFloatingMargins(margins);
        ExistingChatsActivity main = signedInMainScreen();
        android.widget.Button button = null;
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof mobile.app.wasabee.UI.base.BaseListFragment) {
                button = org.robolectric.util.ReflectionHelpers.getField(fragment, "movingButton");
            }
        }
        long now = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 320, 420, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 320, 420, 0));
        assertEquals(300, (int) preferences.getFloatingMargins().get("floatingWidth"));
        assertEquals(400, (int) preferences.getFloatingMargins().get("floatingHeight"));
        assertNotNull(started(main, mobile.app.wasabee.UI.activity.OfferwallActivity.class));
    }

    @Test
    public void chatShowsTheConversationItIsHanded() throws Exception {
        WasabeeDatabaseOperations.insertConversationToDB(app, "conv-1", "[" + MSISDN + "]", "Anna");
        Message message = new Message();
        message.id = "m-1";
        message.text = "Hello";
        message.conversationId = "conv-1";
        message.senderMsisdn = MSISDN;
        message.messageStatus = Message.MessageState.RECEIVED.name();
        message.recipientMsisdn = "00442071838750";
        message.type = Message.Type.CHAT.name();
        message.timestamp = "2026-12-18T10:00:00.000Z";
        message.incoming = true;
        WasabeeDatabaseOperations.insertWasabeeMessageToDB(app, message, "conv-1");
        Contact contact = new Contact();
        contact.name = "Anna";
        contact.msisdn = MSISDN;
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra("contactMsisdn", contact)
                .putExtra("conversationId", WasabeeQueries.queryConversationByMsisdn(app, MSISDN));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        final ListView messages = chat.findViewById(R.id.chat_listview);
        waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals("Anna", chat.getSupportActionBar().getTitle());
    }
}

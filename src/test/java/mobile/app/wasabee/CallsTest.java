package mobile.app.wasabee;

import static mobile.app.wasabee.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import backend.WasabeeBackend;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.UI.activity.DialerActivityLollipop;
import mobile.app.wasabee.UI.activity.ExistingChatsActivity;
import mobile.app.wasabee.UI.activity.PhoneCallDetailsActivity;
import mobile.app.wasabee.UI.activity.StartChatActivity;
import mobile.app.wasabee.UI.dialog.CallContactDialogFragment;
import mobile.app.wasabee.data.PhoneCall;
import mobile.app.wasabee.util.PreferencesManager;

/** Calls through the app's service and the voice-call network stand-in, and the call history. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private static final String ME = "004915123456789";
    private static final String ANNA = "00447400123456";

    private WasabeeBackend backend;
    private Context app;
    private PreferencesManager preferences;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferencesManager.getInstance(app);
        TestBackend.createAppService();
        TestBackend.signIn(backend, ME);
        TestBackend.addAppUserContact("Anna", ANNA, "+44 7400 123456");
        preferences.setContactsSyncResult(true, "today");
        // The main screen fetches the call rates and the balance.
        Robolectric.buildActivity(ExistingChatsActivity.class).setup();
        waitFor(() -> WasabeeQueries.areCallRatesFetched(app) && preferences.getUserCredits() == WasabeeBackend.REGISTRATION_CREDITS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks Anna in the contact list in calls mode; returns the call-rate dialog's Dial button. */
    private android.widget.Button dialAnna(StartChatActivity contacts) throws Exception {
        final ListView list = contacts.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        idle();
        DialogFragment dialog = (DialogFragment) contacts.getSupportFragmentManager().findFragmentByTag(CallContactDialogFragment.DIALOG_TAG);
        return ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void callIsPlacedShownHungUpAndLogged() throws Exception {
        preferences.setCallsDrawerItemPressed(true);
        org.robolectric.android.controller.ActivityController<StartChatActivity> controller =
                Robolectric.buildActivity(StartChatActivity.class).setup();
        dialAnna(controller.get());
        // The screen turns while the rate dialog is open; its Dial still calls Anna.
        StartChatActivity contacts = controller.recreate().get();
        idle();
        android.widget.Button dial = ((AlertDialog) ((DialogFragment) contacts.getSupportFragmentManager()
                .findFragmentByTag(CallContactDialogFragment.DIALOG_TAG)).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dial.isEnabled());
        dial.performClick();
        idle();
        Intent dialerIntent = StartTest.started(contacts, DialerActivityLollipop.class);
        DialerActivityLollipop dialer = Robolectric.buildActivity(DialerActivityLollipop.class, dialerIntent).setup().get();
        TextView state = dialer.findViewById(R.id.dialer_call_state);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(preferences.isSinchRunning() && preferences.isSinchCallInProgress());
        assertEquals(app.getString(R.string.dialer_call_state_ringing), state.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.dialer_call_state_established), state.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(65, TimeUnit.SECONDS);
        dialer.findViewById(R.id.dialer_hangup_btn).performClick();
        waitFor(() -> dialer.isFinishing() && preferences.getUserCredits() == WasabeeBackend.REGISTRATION_CREDITS - 8);
        assertFalse(preferences.isSinchCallInProgress());
        // Two started minutes at 4 credits: on the backend, in the drawer and in the credit history.
        assertEquals(WasabeeBackend.REGISTRATION_CREDITS - 8, backend.getCredits(ME));
        mobile.app.wasabee.data.Transaction charge = CreditsTest.latestEvent();
        assertEquals("PSTN", charge.getType());
        assertEquals(-8, charge.getCredits());

        PhoneCall call = WasabeeQueries.queryPhoneCallHistory(app, ANNA).get(0);
        assertEquals(65, call.duration / 1000);
        // The calls list of the main screen (the drawer's calls item) shows Anna's calls.
        ExistingChatsActivity main = Robolectric.buildActivity(ExistingChatsActivity.class).setup().get();
        TextView balance = main.findViewById(R.id.userCreditsTextView);
        waitFor(() -> String.format(app.getString(R.string.credits_left), "42").equals(balance.getText().toString()));
        shadowOf((ListView) main.findViewById(R.id.left_drawer_listView)).performItemClick(1);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        drawer.closeDrawer(Gravity.START, false);
        idle();
        final ListView calls = main.findViewById(android.R.id.list);
        waitFor(() -> calls.getAdapter() != null && calls.getAdapter().getCount() == 1);
        TextView counter = calls.getAdapter().getView(0, null, calls).findViewById(R.id.call_counter);
        assertTrue(counter.getText().toString().contains("1"));

        // The details list the call with its duration.
        Intent details = new Intent(app, PhoneCallDetailsActivity.class).putExtra(PhoneCallDetailsActivity.PHONE_CALL_AGGREGATION_EXTRA,
                WasabeeQueries.queryPhoneCallAggregationByMsisdn(app, ANNA));
        PhoneCallDetailsActivity detailsScreen = Robolectric.buildActivity(PhoneCallDetailsActivity.class, details).setup().get();
        final ListView rows = detailsScreen.findViewById(R.id.activity_call_details_listView);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        TextView duration = rows.getAdapter().getView(0, null, rows).findViewById(R.id.row_call_duration_txt);
        assertEquals(String.format(app.getString(R.string.dialpad_minutes), 1), duration.getText().toString());

        // Deleting the contact's last call removes the contact's row.
        rows.setItemChecked(0, true);
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(rows, "mMultiChoiceModeCallback");
        android.view.ActionMode mode = ReflectionHelpers.getField(rows, "mChoiceActionMode");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete_contact));
        assertTrue(detailsScreen.isFinishing());
        assertNull(WasabeeQueries.queryPhoneCallAggregationByMsisdn(app, ANNA));
    }

    @Test
    public void creditsBelowTheRateCannotDial() throws Exception {
        preferences.setUserCredits(3);
        preferences.setCallsDrawerItemPressed(true);
        StartChatActivity contacts = Robolectric.buildActivity(StartChatActivity.class).setup().get();
        assertFalse(dialAnna(contacts).isEnabled());
    }

    @Test
    public void aNativeCallStopsANewCall() throws Exception {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        assertTrue(preferences.isOnGoingNativeCall());
        preferences.setCallsDrawerItemPressed(true);
        StartChatActivity contacts = Robolectric.buildActivity(StartChatActivity.class).setup().get();
        dialAnna(contacts).performClick();
        idle();
        assertEquals(app.getString(R.string.notifiation_ongoing_native_call), ShadowToast.getTextOfLatestToast());
        assertNull(StartTest.started(contacts, DialerActivityLollipop.class));
        assertFalse(preferences.isSinchCallInProgress());
    }
}

package mobile.app.wasabee;

import static mobile.app.wasabee.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import backend.WasabeeBackend;
import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.UI.activity.ChatActivity;
import mobile.app.wasabee.UI.activity.SettingsActivity;
import mobile.app.wasabee.UI.activity.StartChatActivity;
import mobile.app.wasabee.UI.dialog.CallContactDialogFragment;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.sync.ContactsSyncAdapter;
import mobile.app.wasabee.util.PreferencesManager;

/** The contacts: the sync over the phone's contact store, the contact lists, delete, block and Settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static final String ME = "004915123456789";
    private static final String ANNA = "00447700900123";
    private static final String BEN = "00491711234567";
    private static final Account ACCOUNT = new Account("Wasabee", "mobile.app.wasabee.contacts");

    private WasabeeBackend backend;
    private Context app;
    private PreferencesManager preferences;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferencesManager.getInstance(app);
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        AccountManager.get(app).addAccountExplicitly(ACCOUNT, null, null);
        TestBackend.signIn(backend, ME);
        backend.validateDevice("anna-phone", ANNA);
        preferences.setUserCountryCode("de");
    }

    /** Plays the sync manager: runs the app's sync adapter on its own thread, as the system does. */
    private void sync() throws Exception {
        final Thread thread = new Thread(() -> new ContactsSyncAdapter(app, true)
                .onPerformSync(ACCOUNT, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult()));
        thread.start();
        waitFor(() -> !thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void syncPhoneContacts() throws Exception {
        PhoneContacts.add("Anna", "+44 7700 900123");
        PhoneContacts.add("Ben", "0171 1234567");
        sync();
    }

    private static ListView list(StartChatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.list);
    }

    /** The list once the loader has delivered the expected number of contacts. */
    private static ListView listOf(final StartChatActivity activity, final int count) throws Exception {
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == count);
        return list(activity);
    }

    private static Contact contactAt(ListView list, int position) {
        return WasabeeQueries.parseContact((android.database.Cursor) list.getAdapter().getItem(position));
    }

    @Test
    public void syncCopiesThePhoneContactsAndMarksTheAppUsers() throws Exception {
        sync();
        assertTrue(preferences.isFirstContactsSyncCompleted());
        assertTrue(preferences.didSyncContactsSucceed());
        assertFalse(preferences.isSyncContactsRunning());

        syncPhoneContacts();
        assertTrue(WasabeeQueries.queryContact(app, ANNA).isWasabeeUser);
        assertFalse(WasabeeQueries.queryContact(app, BEN).isWasabeeUser);
        assertEquals("0171 1234567", WasabeeQueries.queryContact(app, BEN).contactNumber);
    }

    @Test
    public void listFiltersSearchesAndOpensTheChat() throws Exception {
        syncPhoneContacts();
        StartChatActivity activity = Robolectric.buildActivity(StartChatActivity.class).setup().get();
        listOf(activity, 2);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_filter_wasabee_contacts));
        assertEquals(ANNA, contactAt(listOf(activity, 1), 0).msisdn);
        shadowOf(activity).clickMenuItem(R.id.action_filter_wasabee_contacts);
        listOf(activity, 2);

        Menu menu = ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.toolbar), "getMenu");
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("be", false);
        ListView contacts = listOf(activity, 1);
        assertEquals(BEN, contactAt(contacts, 0).msisdn);

        shadowOf(contacts).performItemClick(0);
        Intent chat = StartTest.started(activity, ChatActivity.class);
        assertEquals(BEN, ((Contact) chat.getParcelableExtra("contactMsisdn")).msisdn);

        // After a rotation, a search still reaches the list's fragment.
        ActivityController<StartChatActivity> turned = Robolectric.buildActivity(StartChatActivity.class).setup().recreate();
        turned.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "an"));
        assertEquals("an", ReflectionHelpers.getField(turned.get().getSupportFragmentManager().findFragmentByTag("StartChatActivity"), "mSearchTerm"));
    }

    @Test
    public void filterAsksAnUnregisteredUserToRegister() throws Exception {
        preferences.setUserRegistered(false);
        syncPhoneContacts();
        StartChatActivity activity = Robolectric.buildActivity(StartChatActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_filter_wasabee_contacts);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment"));
        listOf(activity, 2);
    }

    /** Selects the contact as a long press does and picks the action of the selection's menu. */
    private static void actOnSelection(ListView contacts, int position, int action) {
        contacts.setItemChecked(position, true);
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(contacts, "mMultiChoiceModeCallback");
        ActionMode mode = ReflectionHelpers.getField(contacts, "mChoiceActionMode");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDialogButton(StartChatActivity activity, String tag, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteHappensOnlyAfterItsConfirmation() throws Exception {
        syncPhoneContacts();
        ContentValues rate = new ContentValues();
        rate.put("countryCode", "GB");
        rate.put("rate", 4);
        rate.put("type", "Mobile");
        app.getContentResolver().insert(WasabeeContentProvider.CONTENT_URI_CALL_RATES, rate);
        preferences.setUserCredits(40);
        StartChatActivity activity = Robolectric.buildActivity(StartChatActivity.class).setup().get();
        ListView contacts = listOf(activity, 2);

        // A cancelled delete, then a call: Dial must not delete the contact selected before.
        actOnSelection(contacts, 1, R.id.action_delete_contact);
        clickDialogButton(activity, "DeleteContactConfirmationDialog", AlertDialog.BUTTON_NEGATIVE);
        preferences.setCallsDrawerItemPressed(true);
        shadowOf(contacts).performItemClick(0);
        clickDialogButton(activity, CallContactDialogFragment.DIALOG_TAG, AlertDialog.BUTTON_POSITIVE);
        assertFalse(WasabeeQueries.contactIsMarkedDeleted(app, BEN));

        preferences.setCallsDrawerItemPressed(false);
        actOnSelection(contacts, 1, R.id.action_delete_contact);
        clickDialogButton(activity, "DeleteContactConfirmationDialog", AlertDialog.BUTTON_POSITIVE);
        assertTrue(WasabeeQueries.contactIsMarkedDeleted(app, BEN));
        listOf(activity, 1);
    }

    @Test
    public void blockAndUnblockAnAppUser() throws Exception {
        syncPhoneContacts();
        ActivityController<StartChatActivity> controller = Robolectric.buildActivity(StartChatActivity.class).setup();
        // Anna and Ben are checked, then Ben is unchecked: the block is for Anna.
        ListView contacts = listOf(controller.get(), 2);
        contacts.setItemChecked(0, true);
        contacts.setItemChecked(1, true);
        contacts.setItemChecked(1, false);
        ActionMode mode = ReflectionHelpers.getField(contacts, "mChoiceActionMode");
        ReflectionHelpers.<AbsListView.MultiChoiceModeListener>getField(contacts, "mMultiChoiceModeCallback")
                .onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_block_contact));
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(controller.get(), "BlockContactConfirmationDialog", AlertDialog.BUTTON_POSITIVE);
        assertTrue(WasabeeQueries.isBlockedMsisdn(app, ANNA));

        StartChatActivity again = Robolectric.buildActivity(StartChatActivity.class).setup().get();
        actOnSelection(listOf(again, 2), 0, R.id.action_unblock_contact);
        clickDialogButton(again, "UnblockContactConfirmationDialog", AlertDialog.BUTTON_POSITIVE);
        assertFalse(WasabeeQueries.isBlockedMsisdn(app, ANNA));
    }

    @Test
    public void settingsKeepTheirSwitchesAndSyncNow() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ((Switch) settings.findViewById(R.id.settings_mobiledata_switch)).setChecked(false);
        ((Switch) settings.findViewById(R.id.settings_daily_reward_notification_switch)).setChecked(true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        assertFalse(((Switch) settings.findViewById(R.id.settings_mobiledata_switch)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.settings_notifications_switch)).isChecked());
        Switch rewards = settings.findViewById(R.id.settings_daily_reward_notification_switch);
        assertTrue(rewards.isChecked());
        rewards.setChecked(false);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        settings.findViewById(R.id.settings_sync_contacts_framelayout).performClick();
        assertTrue(ShadowContentResolver.getStatus(ACCOUNT, ContactsContract.AUTHORITY).syncRequests > 0);
        sync();
        String lastSync = ((TextView) settings.findViewById(R.id.settings_synccontacts_lastsync_textview)).getText().toString();
        assertTrue(lastSync, lastSync.contains(preferences.getLastContactsSynced()) && !preferences.getLastContactsSynced().isEmpty());
    }
}

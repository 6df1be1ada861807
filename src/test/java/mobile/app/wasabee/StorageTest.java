package mobile.app.wasabee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

/** The app's storage and number rules: the content provider, the preferences and phone numbers. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void providerKeepsAConversationWithItsMessages() {
        WasabeeDatabaseOperations.insertConversationToDB(context, "conv-1", "[004915123456789]", "Anna");
        Message message = new Message();
        message.id = "m-1";
        message.text = "Hello";
        message.conversationId = "conv-1";
        message.senderMsisdn = "004915123456789";
        message.recipientMsisdn = "00442071838750";
        message.type = Message.Type.CHAT.name();
        message.messageStatus = Message.MessageState.SENT.name();
        message.timestamp = "2026-12-18T10:00:00.000Z";
        WasabeeDatabaseOperations.insertWasabeeMessageToDB(context, message, "conv-1");

        Conversation conversation = WasabeeQueries.queryConversationByMsisdn(context, "004915123456789");
        assertEquals("conv-1", conversation.id);
        assertEquals("2026-12-18T10:00:00.000Z", conversation.latestUpdate);
        ArrayList<Message> history = WasabeeQueries.queryChatHistory(context, "conv-1");
        assertEquals(1, history.size());
        assertEquals("Hello", history.get(0).text);
        assertEquals("004915123456789", history.get(0).senderMsisdn);
        assertTrue(WasabeeQueries.queryChatHistory(context, "conv-2").isEmpty());

        // An item's URI reaches that item of its own table, and no other.
        WasabeeDatabaseOperations.insertConversationToDB(context, "conv-2", "[00442071838750]", "Ben");
        android.database.Cursor second = context.getContentResolver().query(android.content.ContentUris.withAppendedId(
                WasabeeContentProvider.CONTENT_URI_CONVERSATIONS, 2), new String[]{"conversationId"}, null, null, null);
        assertTrue(second.moveToFirst());
        assertEquals("conv-2", second.getString(0));
        assertEquals(1, second.getCount());
        TestBackend.addAppUserContact("Anna", "004915123456789", "0151 23456789");
        TestBackend.addAppUserContact("Ben", "00442071838750", "020 7183 8750");
        android.net.Uri contacts = WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS;
        android.database.Cursor anna = context.getContentResolver().query(contacts, new String[]{"_id"}, "msisdn = ?", new String[]{"004915123456789"}, null);
        assertTrue(anna.moveToFirst());
        assertEquals(1, context.getContentResolver().delete(android.content.ContentUris.withAppendedId(contacts, anna.getLong(0)), null, null));
        assertEquals(1, context.getContentResolver().query(contacts, null, null, null, null).getCount());
    }

    @Test
    public void preferencesReadBackUnderTheOtherName() {
        PreferencesManager preferences = PreferencesManager.getInstance(context);
        assertFalse(preferences.shouldForceRegistration());
        assertTrue(preferences.getIsFirstTimeDrawerRemittanceItem());
        preferences.setForceUserRegistration(true);
        preferences.setUserCountryCode("de");
        preferences.setMobileDataEnabled(false);
        preferences.setDailyRewardsNotificationLastTimestamp(42L);
        assertTrue(preferences.shouldForceRegistration());
        assertEquals("de", preferences.getUserCountryCode());
        assertFalse(preferences.isMobileDataEnabled());
        assertEquals(42L, preferences.getDailyRewardsNotificationLastTimestamp());
        assertEquals(0, (int) preferences.getFloatingMargins().get("floatingWidth"));
    }

    @Test
    public void typedNumberIsValidatedAndStoredInOneForm() {
        // As RegistrationFlashCallFragmentFirst checks the typed digits, then stores "+<code>" + digits.
        String typed = "151 23456789";
        assertTrue(WasabeeUtils.isValidPhoneNumber("de", typed));
        assertFalse(WasabeeUtils.isValidPhoneNumber("de", "123"));
        assertFalse(WasabeeUtils.isValidPhoneNumber(null, typed));
        String msisdn = WasabeeUtils.validatePhoneNumber(context, "+" + WasabeeUtils.getCountryCallingCode(context, "de") + typed);
        assertEquals("004915123456789", msisdn);
        // A contact's national number is read in the user's country and stored the same way.
        PreferencesManager.getInstance(context).setUserCountryCode("de");
        assertEquals(msisdn, WasabeeUtils.validatePhoneNumber(context, "0151 2345-6789"));
        assertEquals(msisdn, WasabeeUtils.validatePhoneNumber(context, msisdn));
        assertEquals("+49 1512 3456789", WasabeeUtils.getInternationalFormattedNumber(msisdn));
    }
}

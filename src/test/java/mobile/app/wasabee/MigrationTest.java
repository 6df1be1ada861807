package mobile.app.wasabee;

import static mobile.app.wasabee.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobile.app.wasabee.DB.database.ChatLinesTable;
import mobile.app.wasabee.DB.database.WasabeeDataBaseHelper;
import mobile.app.wasabee.service.WasabeeService;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.UI.activity.ChatActivity;
import mobile.app.wasabee.UI.activity.ExistingChatsActivity;
import mobile.app.wasabee.UI.activity.MessageHistoryReceiverActivity;
import mobile.app.wasabee.util.PreferencesManager;

/** The upgrade of a version-2 database and the import of its message history. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Test
    public void versionTwoHistoryIsImportedAndItsCountShown() throws Exception {
        TestBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        preferences.setUserMsisdn("004915123456789");
        preferences.setAppVersion(1);
        preferences.setSplashScreenPassed(true);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wasabee.db"), null);
        ChatLinesTable.onCreate(old);
        for (int i = 0; i < 3; i++) {
            ContentValues line = new ContentValues();
            line.put("phoneNumber", "00447700900123");
            line.put("sender", i == 1 ? "004915123456789" : "00447700900123");
            line.put("chatLineRecipient", i == 1 ? "00447700900123" : "004915123456789");
            line.put("chatLineId", "line-" + i);
            line.put("chatline", "Old message " + i);
            line.put("chatLineType", "chat");
            line.put("chatLineRead", 1);
            line.put("timestamp", "2015-06-0" + (i + 1) + "T10:00:00.000Z");
            old.insert("chatlines", null, line);
        }
        old.setVersion(2);
        old.close();

        ExistingChatsActivity main = Robolectric.buildActivity(ExistingChatsActivity.class).setup().get();
        TestBackend.createAppService();
        waitFor(() -> !preferences.shouldMigrateMessageHistory());
        assertEquals(3, WasabeeQueries.queryChatHistory(app,
                WasabeeQueries.queryConversationByMsisdn(app, "00447700900123").id).size());

        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent history = StartTest.started(main, MessageHistoryReceiverActivity.class);
        assertNotNull(history);
        org.robolectric.android.controller.ActivityController<MessageHistoryReceiverActivity> controller =
                Robolectric.buildActivity(MessageHistoryReceiverActivity.class, history).setup();
        MessageHistoryReceiverActivity screen = controller.get();
        assertEquals("3", ((TextView) screen.findViewById(R.id.imported_messages_count_textView)).getText().toString());
        // The user leaves the screen and comes back: the import's end still closes it.
        controller.pause().resume();
        app.sendBroadcast(new Intent(WasabeeService.MESSAGE_HISTORY_END));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The number is in no contact: the conversation shows under it and opens.
        ChatActivity chat = ChatTest.openFromConversationList(main, "+44 7700 900123");
        assertEquals(3, ((android.widget.ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getCount());
    }

    @Test
    public void aVersionSevenDatabaseGetsTheTypingAndMediaColumns() {
        Context app = RuntimeEnvironment.getApplication();
        // Version 7's tables: today's, less the columns that came later.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wasabee.db"), null);
        new WasabeeDataBaseHelper(app).onCreate(old);
        for (String column : new String[]{"mediaMessageLocalPathUri", "mediaMessageUrl", "mediaMessageUrlPreview"}) {
            old.execSQL("ALTER TABLE messages DROP COLUMN " + column);
        }
        old.execSQL("ALTER TABLE wasabeeContactsTableNew DROP COLUMN typingStatus");
        old.setVersion(7);
        old.close();

        SQLiteDatabase upgraded = new WasabeeDataBaseHelper(app).getWritableDatabase();
        upgraded.query("messages", new String[]{"mediaMessageLocalPathUri", "mediaMessageUrl", "mediaMessageUrlPreview"}, null, null, null, null, null).close();
        upgraded.query("wasabeeContactsTableNew", new String[]{"typingStatus"}, null, null, null, null, null).close();
    }
}

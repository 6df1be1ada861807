/*
 * Names the conversations SQLite table and its columns, and builds its create statement. Static
 * onCreate and onUpgrade hooks let a database helper build or rebuild the table. All four data
 * columns are not null, so every insert must give a conversation id, members, member names and an
 * integer orderTimestamp.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ConversationsTable {
   
    public static final String TABLE_CONVERSATIONS = "conversations";
	public static final String COLUMN_CONVERSATION_ID = "conversationId";
	public static final String COLUMN_CONVERSATION_MEMBERS = "conversationMembers";
	public static final String COLUMN_CONVERSATION_MEMBERS_NAME = "conversationMembersName";
	public static final String COLUMN_ORDER_TIMESTAMP = "orderTimestamp";
	public static final String COLUMN_ID = "_id";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_CONVERSATIONS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_CONVERSATION_ID + " text not null, "+ COLUMN_CONVERSATION_MEMBERS + " text not null, "+ COLUMN_CONVERSATION_MEMBERS_NAME + " text not null, "+ COLUMN_ORDER_TIMESTAMP + " integer not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(ChatContactsTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Upgrading discards every conversation row and then recreates the table through onCreate,
        // whatever the old and new versions are.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
        onCreate(database);
    }
}

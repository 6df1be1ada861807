/*
 * Names the chats SQLite table and its columns, and builds its create statement. Static onCreate
 * and onUpgrade hooks let a database helper build or rebuild the table. phoneNumber is required,
 * while latestChatlineId is a nullable integer.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ChatContactsTable {
   
    public static final String TABLE_CHATS = "chats";
	public static final String COLUMN_PHONE_NUMBER = "phoneNumber";
	public static final String COLUMN_LATEST_CHATLINE_ID = "latestChatlineId";
	
	public static final String COLUMN_ID = "_id";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_CHATS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_PHONE_NUMBER + " text not null, "+ COLUMN_LATEST_CHATLINE_ID + " integer);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(ChatContactsTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Upgrading drops every chat row and then recreates the table through onCreate, whatever
        // the old and new versions are.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
        onCreate(database);
    }
}

/*
 * Names the mediaChatlines SQLite table and its columns, and builds its create statement. Static
 * onCreate and onUpgrade hooks let a database helper build or rebuild the table. Every data column
 * is required text. The stored timestamp column name is the value of COLUMN_TIMESTAMP as written,
 * so queries should use the constant rather than a literal.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MediaChatLinesTable {
   
    public static final String TABLE_MEDIA_CHATLINES = "mediaChatlines";
	public static final String COLUMN_MESSAGE_ID = "messageId";
	public static final String COLUMN_CONVERSATION_ID = "conversationId";
	public static final String COLUMN_TIMESTAMP = "timesatmp";
	public static final String COLUMN_MEDIA_URI = "mediaUri";
	
	public static final String COLUMN_ID = "_id";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_MEDIA_CHATLINES + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_MESSAGE_ID + " text not null, "+ COLUMN_CONVERSATION_ID + " text not null, "+ COLUMN_TIMESTAMP + " text not null, "+ COLUMN_MEDIA_URI + " text not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(ChatContactsTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Any version change drops all media rows and recreates the table empty through onCreate.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_CHATLINES);
        onCreate(database);
    }
}

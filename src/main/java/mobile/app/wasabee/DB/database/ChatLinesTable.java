/*
 * Names the chatlines SQLite table and its thirteen data columns, and builds the create statement.
 * Static onCreate and onUpgrade hooks let a database helper build or rebuild the table. Text
 * fields such as sender, recipient, line id, body, type and timestamp are not null.
 * chatLineSinchId and the integer delivered, read, sent and failed-to-deliver columns may be null.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ChatLinesTable {
   
    public static final String TABLE_CHATLINES = "chatlines";
	public static final String COLUMN_PHONE_NUMBER = "phoneNumber";
	public static final String COLUMN_SENDER = "sender";
	public static final String COLUMN_CHAT_LINE_RECIPIENT = "chatLineRecipient";
	public static final String COLUMN_CHAT_LINE_ID = "chatLineId";
	public static final String COLUMN_CHAT_LINE_SINCH_ID = "chatLineSinchId";
	public static final String COLUMN_CHAT_LINE = "chatline";
	public static final String COLUMN_CHAT_LINE_TYPE = "chatLineType";
	public static final String COLUMN_CHAT_LINE_DELIVERED = "chatLineDelivered";
	public static final String COLUMN_CHAT_LINE_READ = "chatLineRead";
	public static final String COLUMN_CHAT_LINE_SENT = "chatLineSent";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_CHAT_LINE_FAILED_TO_DELIVER = "chatLineFailedToDeliver";

	public static final String COLUMN_ID = "_id";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_CHATLINES + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_PHONE_NUMBER + " text not null, "+ COLUMN_SENDER + " text not null, "+ COLUMN_CHAT_LINE_RECIPIENT + " text not null, "+ COLUMN_CHAT_LINE_ID + " text not null, " + COLUMN_CHAT_LINE_SINCH_ID + " text, "  + COLUMN_CHAT_LINE + " text not null, " + COLUMN_CHAT_LINE_TYPE + " text not null, " + COLUMN_CHAT_LINE_DELIVERED + " integer, " + COLUMN_CHAT_LINE_READ + " integer, " + COLUMN_CHAT_LINE_SENT + " integer, " + COLUMN_TIMESTAMP + " text not null," + COLUMN_CHAT_LINE_FAILED_TO_DELIVER + " integer);";

    /**
     * Inserts must supply every not-null text column or SQLite rejects the row. The timestamp is
     * stored as text, so ordering by it compares strings rather than numbers.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(ChatContactsTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Any version change drops all chat lines, then recreates the table empty with the current
        // columns.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATLINES);
        onCreate(database);
    }
}

/*
 * Names the messages SQLite table and its columns, and builds the create statement. onCreate
 * builds the table, while onUpgrade migrates in place and keeps existing rows. Media path, URL and
 * preview URL are nullable. Conversation id, message id, sender, recipients, type, timestamp, body
 * and state are required text, and incoming is a nullable integer.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;

public class MessagesTable {
   
    public static final String TABLE_MESSAGES = "messages";
	public static final String COLUMN_CONVERSATION_ID = "conversationId";
	public static final String COLUMN_MESSAGE_ID = "messageId";
	public static final String COLUMN_SINCH_ID = "sinchId";
	public static final String COLUMN_SENDER_MSISDN = "senderMsisdn";
	public static final String COLUMN_INCOMING = "incoming";
	public static final String COLUMN_RECIPIENTS = "recipients";
	public static final String COLUMN_MESSAGE_TYPE = "messageType";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_MESSAGE_BODY = "messageBody";
	public static final String COLUMN_MESSAGE_STATE = "messageState";
	
	public static final String COLUMN_MEDIA_MESSAGE_LOCAL_PATH_URI = "mediaMessageLocalPathUri";
	public static final String COLUMN_MEDIA_MESSAGE_URL = "mediaMessageUrl";
	public static final String COLUMN_MEDIA_MESSAGE_URL_PREVIEW = "mediaMessageUrlPreview";
	
	public static final String COLUMN_ID = "_id";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_MESSAGES + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_CONVERSATION_ID + " text not null, "+ COLUMN_MESSAGE_ID + " text not null, "+ COLUMN_SINCH_ID + " text, "+ COLUMN_SENDER_MSISDN + " text not null, "+ COLUMN_INCOMING + " integer, "+ COLUMN_RECIPIENTS + " text not null, "+ COLUMN_MESSAGE_TYPE + " text not null, "+ COLUMN_TIMESTAMP + " text not null, " + COLUMN_MESSAGE_BODY + " text not null, " + COLUMN_MEDIA_MESSAGE_LOCAL_PATH_URI + " text, " + COLUMN_MEDIA_MESSAGE_URL + " text, " + COLUMN_MEDIA_MESSAGE_URL_PREVIEW + " text, " + COLUMN_MESSAGE_STATE + " text not null);";

    /**
     * On a fresh database the three media columns come from the create statement, so no ALTER is
     * needed.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * newVersion is ignored and only oldVersion picks the step. For example, oldVersion 5 runs all
     * three ALTERs, while 2 or 9 leaves the table untouched. Each ADD COLUMN throws if the column
     * already exists, so this must not run twice on the same table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
    	// A table made during the upgrade from 2 has the media columns already
    	if(oldVersion > 2 && oldVersion <= 8) {
    		database.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + COLUMN_MEDIA_MESSAGE_LOCAL_PATH_URI + " TEXT");
    		database.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + COLUMN_MEDIA_MESSAGE_URL + " TEXT");
    		database.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + COLUMN_MEDIA_MESSAGE_URL_PREVIEW + " TEXT");
    	}
    }
}

/*
 * Names the blocked_users SQLite table and its columns, and builds the create statement. Static
 * onCreate and onUpgrade hooks let a database helper build or rebuild the table. Each row gets an
 * autoincrement _id, blockedUserId is required and blockedMsisdn may be null.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BlockedUsersTable {
   
    public static final String TABLE_BLOCKED_USERS = "blocked_users";
	public static final String COLUMN_BLOCKED_USER_ID = "blockedUserId";
	public static final String COLUMN_BLOCKED_MSISDN = "blockedMsisdn";

	public static final String COLUMN_ID = "_id";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_BLOCKED_USERS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_BLOCKED_USER_ID + " text not null, " + COLUMN_BLOCKED_MSISDN + " text);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(ChatContactsTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Any version change drops the table and recreates it empty, so every blocked entry is
        // lost. IF EXISTS keeps the drop from failing when the table was never created.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKED_USERS);
        onCreate(database);
    }
}

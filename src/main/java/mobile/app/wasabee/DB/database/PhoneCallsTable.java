/*
 * Names the phoneCalls SQLite table, which keeps one row per call, and builds its create
 * statement. Static onCreate and onUpgrade hooks let a database helper build or rebuild the table.
 * Call id, aggregation id, contact number, contact name and orderTimestamp are required.
 * callDuration and callIncoming are nullable integers. No foreign key is declared, so SQLite does
 * not check phoneCallAggregationId against any other table.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PhoneCallsTable {
   
    public static final String TABLE_PHONE_CALLS = "phoneCalls";
	public static final String COLUMN_PHONE_CALL_ID =  "phoneCallId";
	public static final String COLUMN_PHONE_CALL_AGGREGATION_ID = "phoneCallAggregationId";
	public static final String COLUMN_CALLED_CONTACT_MSISDN = "calledContactMsisdn";
	public static final String COLUMN_CALLED_CONTACT_NAME = "calledContactName";
	public static final String COLUMN_CALL_DURATION = "callDuration";
	public static final String COLUMN_CALL_INCOMING = "callIncoming";
	public static final String COLUMN_ORDER_TIMESTAMP = "orderTimestamp";
	public static final String COLUMN_ID = "_id";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_PHONE_CALLS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_PHONE_CALL_ID + " text not null, "+ COLUMN_PHONE_CALL_AGGREGATION_ID + " text not null, "+ COLUMN_CALLED_CONTACT_MSISDN + " text not null, "+ COLUMN_CALLED_CONTACT_NAME + " text not null, "+ COLUMN_CALL_DURATION + " integer, "+ COLUMN_CALL_INCOMING +" integer, " + COLUMN_ORDER_TIMESTAMP + " integer not null);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(ChatContactsTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Any version change discards the whole call history and then recreates the table empty
        // with the current schema.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_CALLS);
        onCreate(database);
    }
}

/*
 * Names the callRates SQLite table and its columns, and builds its create statement. Static
 * onCreate and onUpgrade hooks let a database helper build or rebuild the table. Every column but
 * _id is nullable, and rate is declared integer while countryCode, destination and type are text.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CallRatesTable {
   
    public static final String TABLE_CALL_RATES = "callRates";
	public static final String COLUMN_COUNTRY_CODE = "countryCode";
	public static final String COLUMN_RATE = "rate";
	public static final String COLUMN_DESTINATION = "destination";
	public static final String COLUMN_TYPE = "type";
	
	public static final String COLUMN_ID = "_id";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_CALL_RATES + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_COUNTRY_CODE + " text, "+ COLUMN_RATE + " integer, "+ COLUMN_DESTINATION + " text, " + COLUMN_TYPE + " text);";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(ChatContactsTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // An upgrade between any two versions discards all stored rates, then onCreate rebuilds
        // the empty table with the current schema.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_RATES);
        onCreate(database);
    }
}

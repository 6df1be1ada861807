/*
 * Names the clickedOffers SQLite table, which records clicked offers with an autoincrement _id and
 * nullable text columns for click id, app id, referrer, device id and click date. Static onCreate
 * and onUpgrade hooks let a database helper build the table. Both hooks end with the table empty.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ClickedOffersTable {
   
    public static final String TABLE_CLICKED_OFFERS = "clickedOffers";
	public static final String COLUMN_CLICKED_OFFERS_ID = "clickedId";
	public static final String COLUMN_APP_ID = "appId";
	public static final String COLUMN_REFERRER = "referrer";
	public static final String COLUMN_DEVICE_ID = "deviceId";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CLICK_DATE = "clickDate";
	
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_CLICKED_OFFERS + "(" + COLUMN_ID + " integer primary key autoincrement"
    		                                                                                                         + ", " + COLUMN_CLICKED_OFFERS_ID + " text"
    		                                                                                                         + ", " + COLUMN_APP_ID + " text"
    		                                                                                                         + ", " + COLUMN_REFERRER + " text"
    		                                                                                                         + ", " + COLUMN_DEVICE_ID + " text"
    		                                                                                                         + ", " + COLUMN_CLICK_DATE + " text "
    		                                                                                                         + ");";

    public static void onCreate(SQLiteDatabase database) {
	    // onCreate drops any existing table before creating it, so calling it on a database that
	    // already holds clicks erases them instead of failing with a table-exists error.
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_CLICKED_OFFERS);
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(ClickedOffersTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // The drop here is repeated by onCreate. The second drop finds no table and does nothing
        // because of IF EXISTS, so an upgrade costs two drops and one create.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CLICKED_OFFERS);
        onCreate(database);
    }
}

/*
 * Defines a one-column table of phone numbers with an autoincrement key, plus a destructive
 * upgrade that drops and recreates it.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WasabeeContactsTable {
	
	 public static final String TABLE_WASABEE_CONTACTS = "wasabeeContacts";
	 public static final String COLUMN_ID = "_id";
	 public static final String COLUMN_PHONE_NUMBER = "phoneNumber";
	 
	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_WASABEE_CONTACTS
	      + "(" 
	      + COLUMN_ID + " integer primary key autoincrement, "
	      + COLUMN_PHONE_NUMBER + " text not null"
		  + ");";

	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(ChatContactsTable.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    // The drop has to come first because the create statement has no IF NOT EXISTS and would
	    // fail on an existing table; every stored number is lost.
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_WASABEE_CONTACTS);
	    onCreate(database);
	  }

}

/*
 * Defines the SQLite schema for a transactions table, exposing column names as constants for
 * queries and running the create statement when the database helper calls onCreate.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;

public class TransactionsTable {
	
	 public static final String TABLE_TRANSACTIONS = "transactions";
	 public static final String COLUMN_ID = "_id";
	 public static final String COLUMN_TRANSACTION_ID = "transactionId";
	 public static final String COLUMN_TYPE = "type";
	 public static final String COLUMN_RECIPIENT = "recipient";
	 public static final String COLUMN_CREDITS = "credits";
	 public static final String COLUMN_VALUE = "value";
	 public static final String COLUMN_TRANSACTION_STATUS = "transactionStatus";
	 public static final String COLUMN_OFFER_NAME = "offerName";
	 public static final String COLUMN_COUNTRY_CODE = "countryCode";
	 public static final String COLUMN_CARRIER = "carrier";
	 /**
	  * Declared not null, so an insert that omits the timestamp fails with a constraint error;
	  * every other column except the autoincrement _id may be null.
	  */
	 public static final String COLUMN_TIMESTAMP = "timestamp";
     public static final String COLUMN_CURRENCY = "currency";
	 
	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_TRANSACTIONS
	      + "(" 
	      + COLUMN_ID + " integer primary key autoincrement, "
	      + COLUMN_TRANSACTION_ID + " text, " 
	      + COLUMN_TYPE + " text, "
	      + COLUMN_RECIPIENT + " text, "
	      + COLUMN_CREDITS + " integer, "
	      + COLUMN_VALUE + " text, "
	      + COLUMN_TRANSACTION_STATUS + " text, "
	      + COLUMN_OFFER_NAME + " text, "
	      + COLUMN_COUNTRY_CODE + " text, "
	      + COLUMN_CARRIER + " text, "
	      + COLUMN_TIMESTAMP + " text not null, "
	      + COLUMN_CURRENCY + " text"
	      + ");";

	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  /**
	   * Makes no schema change; the helper creates this table through its upgrade fall-through
	   * when the old version is between 2 and 5.
	   */
	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
		  
	  }

}

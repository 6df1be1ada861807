/*
 * Describes the contacts table used by the helper: column name constants, a create statement run
 * on fresh installs and when upgrading from version 2, and an upgrade step adding the typing
 * status column to tables built by older schemas.
 */
package mobile.app.wasabee.DB.database;

import android.database.sqlite.SQLiteDatabase;

public class WasabeeContactsTableNew {

    public static final String TABLE_CONTACTS = "wasabeeContactsTableNew";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTACT_ID = "contact_id";
    public static final String COLUMN_RAW_CONTACT_ID = "raw_contact_id";
    public static final String COLUMN_CONTACT_TYPE = "contactType";
    public static final String COLUMN_CONTACT_NUMBER = "contactNumber";
    public static final String COLUMN_MSISDN = "msisdn";
    public static final String COLUMN_DISPLAY_NAME = "displayName";
    public static final String COLUMN_CUSTOM_NAME = "customName";
    public static final String COLUMN_CONTACT_LOOKUP_KEY = "contactLookupKey";
    public static final String COLUMN_IS_WASABEE_USER = "isWasabeeUser";
    public static final String COLUMN_IS_NATIVE_CONTACT = "isNativeContact";
    public static final String COLUMN_PHOTO_URI = "photoUri";
    public static final String COLUMN_MARKED_DELETED = "isDeleted";
    public static final String COLUMN_LAST_UPDATE = "lastUpdate";
    public static final String COLUMN_SMS_COST = "smsCost";
    public static final String COLUMN_TYPING_STATUS="typingStatus";

    private static final String DATABASE_CREATE = "create table "
            + TABLE_CONTACTS
            + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_CONTACT_ID + " integer, "
            + COLUMN_RAW_CONTACT_ID + " text, "
            + COLUMN_CONTACT_TYPE + " text,"
            + COLUMN_CONTACT_NUMBER + " text not null, "
            + COLUMN_MSISDN + " text not null, "
            + COLUMN_DISPLAY_NAME + " binary COLLATE BINARY, "
            + COLUMN_CONTACT_LOOKUP_KEY + " text, "
            + COLUMN_CUSTOM_NAME + " text, "
            + COLUMN_PHOTO_URI + " text, "
            + COLUMN_IS_WASABEE_USER + " integer, "
            + COLUMN_IS_NATIVE_CONTACT + " integer, "
            + COLUMN_MARKED_DELETED + " integer DEFAULT 0, "
            + COLUMN_LAST_UPDATE + " text, "
            + COLUMN_SMS_COST + " integer, "
            + COLUMN_TYPING_STATUS+ " INTEGER DEFAULT 0, "
			+ "UNIQUE (msisdn) ON CONFLICT REPLACE"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
     // From version 2 the table is made with the column already (WasabeeDataBaseHelper.onUpgrade).
     if(oldVersion > 2 && oldVersion<8){
         database.execSQL("ALTER TABLE " + TABLE_CONTACTS + " ADD COLUMN " + COLUMN_TYPING_STATUS + " INTEGER DEFAULT 0");
     }
    }
}

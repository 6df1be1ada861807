/*
 * Opens the app's SQLite database file and builds or migrates its schema by delegating to each
 * table class. A fresh install runs every table's onCreate; an existing database runs onUpgrade,
 * whose switch falls through from the old version's case to the end. Upgrading from version 2 also
 * saves the old chat lines to preferences for a later migration.
 */
package mobile.app.wasabee.DB.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.util.PreferencesManager;

import org.json.JSONArray;

public class WasabeeDataBaseHelper extends SQLiteOpenHelper {
	
	//database name
	private static final String DATABASE_NAME = "wasabee.db";
	
	// Database version
	  private static final int DATABASE_VERSION = 11;
	  
	  /**
	   * Used to reach the preferences when version 6 resets the sync flag.
	   */
	  private Context mContext;
	  
	  public WasabeeDataBaseHelper(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		    mContext = context;
	  }

	  @Override
	  public void onCreate(SQLiteDatabase db) {
		ConversationsTable.onCreate(db);
	    MessagesTable.onCreate(db);
        MediaChatLinesTable.onCreate(db);
        WasabeeContactsTableNew.onCreate(db);
        PhoneCallsTable.onCreate(db);
        PhoneCallAggregationsTable.onCreate(db);
        CallRatesTable.onCreate(db);
        ClickedOffersTable.onCreate(db);
        TransactionsTable.onCreate(db);
        BlockedUsersTable.onCreate(db);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Cases have no breaks, so oldVersion 4 runs the offers, transactions and blocked-users
		// creates, the sync flag reset and all three table upgrades. An oldVersion below 2 or
		// above 10 reaches only default and changes nothing.
		switch(oldVersion) {
        case 2:
            ConversationsTable.onCreate(db);
            MessagesTable.onCreate(db);
            WasabeeContactsTableNew.onCreate(db);
            upgradeToNewWasabeeSchema(db);
        case 3:
            PhoneCallAggregationsTable.onCreate(db);
            PhoneCallsTable.onCreate(db);
            CallRatesTable.onCreate(db);
        case 4:
            ClickedOffersTable.onCreate(db);
        case 5:
            TransactionsTable.onCreate(db);
            BlockedUsersTable.onCreate(db);
        case 6:
            PreferencesManager.getInstance(mContext).setSyncContactsRunning(false);
        case 7:
            WasabeeContactsTableNew.onUpgrade(db, oldVersion, newVersion);
        case 8:
        case 9:
            MessagesTable.onUpgrade(db, oldVersion, newVersion);
        case 10:
            MediaChatLinesTable.onUpgrade(db, oldVersion, newVersion);
        default:
            break;
       }
		
	  }
	  
	  private void upgradeToNewWasabeeSchema(SQLiteDatabase db) {
            
		    
		  Context context = WasabeeApplication.getInstance().getApplicationContext();
		  
		  String[] projection = WasabeeContentProvider.MESSAGES_OLD_TABLE_PROJECTION;      
		  // Reads the legacy chatlines table directly on the database being upgraded; if that
		  // table is absent the query throws and the upgrade fails.
		  Cursor cursor = db.query("chatlines", projection, null, null, null, null, null);
		  
		  ArrayList<Message> messages = WasabeeQueries.queryOldMessages(context, cursor);
		  JSONArray jsonMessages = new JSONArray();
		  for(Message message : messages) {
			  jsonMessages.put(message.toJson());
		  }
		  
		  PreferencesManager.getInstance(context).setGcmRegistrationPending(true);
		  
		  // The messages are not written to the new tables here; they are kept as a JSON array
		  // string, and this flag lets later code migrate them.
		  PreferencesManager.getInstance(context).setShouldMigrateMessageHistory(true);
		  PreferencesManager.getInstance(context).setOldMessagesJson(jsonMessages.toString());

		  
	  }


}

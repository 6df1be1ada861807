/*
 * Static helpers that map the app's data objects (transactions, contacts, conversations, messages,
 * phone calls, clicked offers, blocked users) to column values and write them through the Wasabee
 * content provider; one method reads a transaction back from a cursor. Multi-row changes are
 * collected as ContentProviderOperation lists and sent with applyBatch; batch failures are logged
 * to Crashlytics and printed rather than thrown. Several writes touch two tables in a fixed order.
 * A new message or phone call also refreshes the orderTimestamp of its conversation or aggregation
 * row, and media messages keep a matching row in the media chatlines table keyed by messageId. The
 * class holds no state of its own, so each call stands alone.
 */
package mobile.app.wasabee.DB.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.UI.dialog.ClearChatDialog;
import mobile.app.wasabee.data.ClickedOfferDetails;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.data.PhoneCall;
import mobile.app.wasabee.data.Transaction;
import mobile.app.wasabee.util.DateTimeUtils;

/**
 * Static helpers that write to and read from the Wasabee content provider.
 */
public class WasabeeDatabaseOperations {
	/**
	 * Splits the list into inserts and updates by asking WasabeeQueries whether each transactionId
	 * is already stored. That check runs while the operations are built, so two entries with the
	 * same new id in one list both become inserts. The inserts batch is applied before the updates
	 * batch; if the first applyBatch throws, the catch is reached and the updates are never
	 * applied.
	 */
	public static void batchInsertTransactions(Context context, ArrayList<Transaction> transactionList){
		ArrayList<ContentProviderOperation> addOperations = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
		
		for(Transaction transaction: transactionList){
			ContentValues values = new ContentValues();
			values.put("credits", transaction.getCredits());
			values.put("type", transaction.getType());
			values.put("timestamp", transaction.getTimestamp());
			values.put("transactionId", transaction.getTransactionId());
			values.put("transactionStatus", transaction.getTransactionStatus());
			

			// Transaction.Type.valueOf throws IllegalArgumentException for a type string with no
			// matching constant, which aborts the whole method before any batch is applied.
			Transaction.Type tr_type = Transaction.Type.valueOf(transaction.getType());
	        // Only transfer-style types (TOP, REMIT) store amount and recipient columns, and only
	        // ADW types store offerName; any other type keeps just the five common columns set
	        // above.
	        switch(tr_type) {
	            case TOP:
	            case REMIT: 
	            	values.put("value", transaction.getValue());
	            	values.put("currency", transaction.getCurrency());
	            	values.put("carrier", transaction.getCarrier());
	            	values.put("countryCode", transaction.getCountryCode());
	            	values.put("recipient", transaction.getRecipient());
	            	break;
	            case ADW:
	            case ADW_RETENTION:
	            	values.put("offerName", transaction.getOfferName());
	            	break;
            	default:
	        }			
		
			//Checking if the Transaction Already Exists in the local DB
			if(WasabeeQueries.transactionExists(context, transaction.getTransactionId())){
		    	// Matching on transactionId rather than _id lets records coming from outside
		    	// overwrite the local row that has the same id.
		    	updateOperations.add(ContentProviderOperation.newUpdate(WasabeeContentProvider.CONTENT_URI_TRANSACTIONS)
		    			.withSelection("transactionId=?", new String[]{transaction.getTransactionId()})
		    			.withValues(values).build());
			} else {
		    	addOperations.add(ContentProviderOperation.newInsert(WasabeeContentProvider.CONTENT_URI_TRANSACTIONS)
		    			.withValues(values).build());
			}
		}
        
        try {
			context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", addOperations);
			context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", updateOperations);
			
		} catch (RemoteException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the current cursor row and rebuilds a Transaction with the constructor that fits its
	 * type, the inverse of the column choice in batchInsertTransactions. The cursor must already
	 * be positioned on a row. getColumnIndexOrThrow throws if a column is absent from the
	 * projection, so TOP/REMIT rows need the five transfer columns and ADW rows need offerName.
	 */
	public static Transaction parseTransaction(Cursor cursor){
    	String timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
		String transId = cursor.getString(cursor.getColumnIndexOrThrow("transactionId"));
		// The row's _id is kept on the object through setColumnId after construction, since no
		// constructor takes it.
		int familyColumnId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		String trans_status = cursor.getString(cursor.getColumnIndexOrThrow("transactionStatus"));
		String trans_type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		int credits = cursor.getInt(cursor.getColumnIndexOrThrow("credits"));
		Transaction transaction =null;
		
		// As when writing, an unknown type string makes valueOf throw.
		Transaction.Type tr_type = Transaction.Type.valueOf(trans_type);
        switch(tr_type) {
            case TOP:
            case REMIT: 
            	String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            	String recipient = cursor.getString(cursor.getColumnIndexOrThrow("recipient"));
            	String currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
            	String carrier = cursor.getString(cursor.getColumnIndexOrThrow("carrier"));
            	String countryCode = cursor.getString(cursor.getColumnIndexOrThrow("countryCode"));
            	transaction = new Transaction(trans_type, trans_status, timestamp, transId, value, recipient, currency, carrier, countryCode, credits);
            	break;
            case ADW:
            case ADW_RETENTION:
            	String offerName = cursor.getString(cursor.getColumnIndexOrThrow("offerName"));
            	transaction = new Transaction(trans_type, trans_status, timestamp, transId, offerName, credits);
            	break;
            default:
            	transaction = new Transaction(trans_type, trans_status, timestamp, transId, credits);
            	break;
        }
		transaction.setColumnId(familyColumnId);
		return transaction;		
    }	
	
	/**
	 * Inserts a contact row. Optional fields are put only when they hold something: customName,
	 * contactType and lastUpdate must be non-null and non-empty, and smsCost must be non-zero, so
	 * a cost of 0 is treated the same as no cost and the column is left out of the insert.
	 */
	public static void insertWasabeeContact(Context context, Contact contact){
		ContentValues values = new ContentValues();
		values.put("msisdn", contact.msisdn);
		values.put("contact_id", contact.contactId);
		values.put("displayName", contact.name);
		values.put("photoUri", contact.photoUri);
		values.put("contactLookupKey", contact.lookupKey);
		values.put("contactNumber", contact.contactNumber);
		if(contact.customName != null && !contact.customName.isEmpty()){
			values.put("customName", contact.customName);
		}
		if(contact.type != null && !contact.type.isEmpty()){
			values.put("contactType", contact.type);
		}
		values.put("isWasabeeUser", contact.isWasabeeUser);
		if(contact.lastUpdate != null && !contact.lastUpdate.isEmpty()){
			values.put("lastUpdate", contact.lastUpdate);
		}
		if(contact.smsCost != 0){
			values.put("smsCost", contact.smsCost);
		}
		context.getContentResolver().insert(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS, values);		
	}
	
	/**
	 * Updates the row whose msisdn equals contact.msisdn, rewriting name, photo, custom name,
	 * number, user flag and lookup key every time. contactType, lastUpdate and smsCost are written
	 * only when set, so an empty value leaves the stored one unchanged. contact_id is not part of
	 * the update.
	 */
	public static void updateWasabeeContact(Context context, Contact contact){
		String whereClause = "msisdn=?";
		String[] whereArgs = new String[]{contact.msisdn};
		ContentValues values = new ContentValues();
		values.put("msisdn", contact.msisdn);
		// An empty display name falls back to the phone number, e.g. name "" and contactNumber
		// "+15550100" store "+15550100". The name must not be null, or isEmpty throws.
		String name = contact.name.isEmpty() ? contact.contactNumber:contact.name;
		values.put("displayName", name);
		values.put("photoUri", contact.photoUri);
		// Unlike the insert, customName is always written here, so a null customName clears the
		// stored one.
		values.put("customName", contact.customName);
		values.put("contactNumber", contact.contactNumber);
		values.put("isWasabeeUser", contact.isWasabeeUser);
		values.put("contactLookupKey", contact.lookupKey);
		if(contact.type != null && !contact.type.isEmpty()){
			values.put("contactType", contact.type);
		}
		if(contact.lastUpdate != null && !contact.lastUpdate.isEmpty()){
			values.put("lastUpdate", contact.lastUpdate);
		}
		if(contact.smsCost != 0){
			values.put("smsCost", contact.smsCost);
		}
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS, values, whereClause, whereArgs);		
	}	
	
	/**
	 * Soft-restores contacts by setting isDeleted to 0 for each msisdn, one update operation per
	 * entry, sent as a single batch. An empty array gives an empty batch.
	 */
	public static void restoreWasabeeDeletedContact(Context context, String[] contactMsisdn){
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (int i = 0; i < contactMsisdn.length; i++) {
			
			ContentValues values = new ContentValues();
			values.put("isDeleted" , 0);
	    	operations.add(ContentProviderOperation.newUpdate(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS)
	    			.withSelection("msisdn=?", new String[]{contactMsisdn[i]})
	    			.withValues(values).build());	
		}
	    	
        try {
        	context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", operations);
        	} catch (RemoteException e) {
        		Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        		e.printStackTrace();
        	} catch (OperationApplicationException e) {
        		Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        		e.printStackTrace();
        	}
	}	
	
	/**
	 * Marks contacts as deleted by setting isDeleted to 1 instead of removing rows, so
	 * restoreWasabeeDeletedContact can undo it by msisdn.
	 */
	public static void setWasabeeContactsDeleted(Context context, String[] contactMsisdn){
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (int i = 0; i < contactMsisdn.length; i++) {
			
			ContentValues values = new ContentValues();
			values.put("isDeleted" , 1);
	    	operations.add(ContentProviderOperation.newUpdate(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS)
	    			.withSelection("msisdn=?", new String[]{contactMsisdn[i]})
	    			.withValues(values).build());	
		}
	    	
        try {
        	context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", operations);
        	} catch (RemoteException e) {
        		Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        		e.printStackTrace();
        	} catch (OperationApplicationException e) {
        		Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
        		e.printStackTrace();
        	}
	}
	
	/**
	 * Partial update keyed by the contactMsisdn argument: only keys present in the bundle become
	 * columns, so callers can change a single field. A "msisdn" key in the bundle renames the
	 * contact, because the row is still found by the old number.
	 */
	public static void updateWasabeeContact(Context context, Bundle bundle, String contactMsisdn){
		String whereClause = "msisdn=?";
		String[] whereArgs = new String[]{contactMsisdn};
		
		ContentValues values = new ContentValues();
		if(bundle.containsKey("msisdn"))
			values.put("msisdn", bundle.getString("msisdn"));
		if(bundle.containsKey("displayName"))
			values.put("displayName", bundle.getString("displayName"));
		if(bundle.containsKey("photoUri"))
			values.put("photoUri", bundle.getString("photoUri"));
		if(bundle.containsKey("customName"))
			values.put("customName", bundle.getString("customName"));
		if(bundle.containsKey("contactNumber"))
			values.put("contactNumber", bundle.getString("contactNumber"));
		if(bundle.containsKey("contactType"))
			values.put("contactType", bundle.getString("contactType"));
		if(bundle.containsKey("isWasabeeUser"))
			values.put("isWasabeeUser", bundle.getBoolean("isWasabeeUser"));
		if(bundle.containsKey("lastUpdate"))
			values.put("lastUpdate", bundle.getString("lastUpdate"));
		if(bundle.containsKey("smsCost"))
			values.put("smsCost", bundle.getInt("smsCost"));
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS, values, whereClause, whereArgs);		
	}	
	
	/**
	 * Writes the lastSeen string into lastUpdate for the sender's row; no row changes if the
	 * msisdn is unknown.
	 */
	public static void updateWasabeeContactLastSeen(Context context, String senderMsisdn, String lastSeen){
		String whereClause = "msisdn=?";
		String[] whereArgs = new String[]{senderMsisdn};
		ContentValues values = new ContentValues();
		values.put("lastUpdate", lastSeen);
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS, values, whereClause, whereArgs);		
	}	
	
	/**
	 * Stores the typing flag on the sender's contact row; the boolean goes through ContentValues
	 * as a Boolean.
	 */
	public static void updateWasabeeContactTypingStatus(Context context, String senderMsisdn, boolean status){
		String whereClause = "msisdn=?";
		String[] whereArgs = new String[]{senderMsisdn};
		ContentValues values = new ContentValues();
		values.put("typingStatus", status);
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS, values, whereClause, whereArgs);		
	}	
	
	/**
	 * Creates a conversation row with the current time as orderTimestamp, so a new conversation
	 * sorts as most recent until a message updates it.
	 */
	public static void insertConversationToDB(Context context, String conversationId, String sender, String senderName){
		ContentValues values = new ContentValues();
		values.put("conversationId", conversationId);
		values.put("conversationMembers", sender);
		values.put("conversationMembersName", senderName);
		values.put("orderTimestamp", DateTimeUtils.getJavaScriptFriendlyDateString());
		context.getContentResolver().insert(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS, values);
	}		
	
	/**
	 * Creates the aggregation row for a contact's calls. Its id lives in the conversationId
	 * column, which is what insertPhoneCallToDB and deletePhoneCallAggregationById match against.
	 */
	public static void insertPhoneCallAggregationToDB(Context context, String conversationId, String contactMsisdn, String contactName){
		ContentValues values = new ContentValues();
		values.put("conversationId", conversationId);
		values.put("calledContactMsisdn", contactMsisdn);
		values.put("calledContactName", contactName);
		values.put("orderTimestamp", DateTimeUtils.getJavaScriptFriendlyDateString());
		context.getContentResolver().insert(WasabeeContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS, values);
	}		
	
	/**
	 * Inserts the call, then copies its timestamp onto the aggregation whose conversationId equals
	 * pc.phoneCallAggregationId, so the aggregation sorts by its latest call. If no aggregation
	 * row exists, the update changes nothing.
	 */
	public static void insertPhoneCallToDB(Context context, PhoneCall pc){
		ContentValues values = new ContentValues();

		values.put("phoneCallId", pc.id);
		values.put("phoneCallAggregationId", pc.phoneCallAggregationId);
		values.put("calledContactMsisdn", pc.contactMsisdn);
		values.put("calledContactName", pc.contactName);
		values.put("callDuration", pc.duration);
		values.put("orderTimestamp", pc.timestamp);
		values.put("callIncoming", pc.incoming);
		context.getContentResolver().insert(WasabeeContentProvider.CONTENT_URI_PHONE_CALLS, values);

		//update aggregation's timestamp value to be included in order
		values.clear();
		values.put("orderTimestamp", pc.timestamp);
		String whereClause = "conversationId=?";
		String[] whereArgs = new String[]{pc.phoneCallAggregationId};
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS, values, whereClause, whereArgs);		
	}
	
	/**
	 * Overwrites callDuration of the call with this phoneCallId, for example once a call ends
	 * after its row was inserted.
	 */
	public static void updatePhoneCallDuration(Context context, String phoneCallId, long duration){
		String whereClause = "phoneCallId=?";
		String[] whereArgs = new String[]{phoneCallId};
		ContentValues values = new ContentValues();
		values.put("callDuration", duration);
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_PHONE_CALLS, values, whereClause, whereArgs);		
	}	
	
	/**
	 * Inserts the message, bumps its conversation's orderTimestamp, and for media messages upserts
	 * a media chatline row. The message row uses the conversationId argument, while the
	 * conversation update matches message.conversationId; both must hold the same id for the
	 * ordering to follow this message.
	 */
	public static void insertWasabeeMessageToDB(Context context, Message message, String conversationId){
		ContentValues values = new ContentValues();
		values.put("conversationId", conversationId);
		values.put("messageId", message.id);
		values.put("senderMsisdn", message.senderMsisdn);
		values.put("messageBody", message.text);
		values.put("recipients", message.recipientMsisdn);
		values.put("messageType", message.type);
		values.put("messageState", message.messageStatus);
		values.put("timestamp", message.timestamp);
		values.put("incoming", message.incoming);
		values.put("mediaMessageUrl", message.url);
		values.put("mediaMessageUrlPreview", message.previewUrl);
		values.put("mediaMessageLocalPathUri", message.localPathUri);

		context.getContentResolver().insert(WasabeeContentProvider.CONTENT_URI_MESSAGES, values);	
		
		//update conversation's timestamp value to be included in order
		values.clear();
		values.put("orderTimestamp", message.timestamp);
		String whereClause = "conversationId=?";
		String[] whereArgs = new String[]{message.conversationId};
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS, values, whereClause, whereArgs);	
		
		// Upsert by messageId: an update is tried first and an insert follows only when it changed
		// no rows, so calling this twice for one media message leaves a single media chatline row.
		if(message.isMedia()){
			values.clear();
			values.put("conversationId", conversationId);
			values.put("messageId", message.id);
			values.put("mediaUri", message.localPathUri);
			values.put("timesatmp", message.timestamp);
			
			whereClause = "messageId=?";
			int rowsUpdated = context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_MEDIA_CHATLINES, values, whereClause, new String[]{message.id});

			if(rowsUpdated == 0){
				context.getContentResolver().insert(WasabeeContentProvider.CONTENT_URI_MEDIA_CHATLINES, values);
			}
		}
	}
	
	/**
	 * Stores the remote and preview URLs on the message row once they are known; columns other
	 * than these two are left as they are.
	 */
	public static void updateWasabeeMediaMessageWithUrl(Context context, String messageId, String downloadUrl, String previewDownloadUrl){
		ContentValues values = new ContentValues();
		values.put("mediaMessageUrl", downloadUrl);
		values.put("mediaMessageUrlPreview", previewDownloadUrl);
		
		String whereClause = "messageId=?";
		String[] whereArgs = new String[]{messageId};
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_MESSAGES, values, whereClause, whereArgs);
	}
	
	/**
	 * Sets the local path on both the message row and its media chatline row, matched by the same
	 * messageId, so the two tables stay in step. whereArgs is shared by both updates.
	 */
	public static void updateWasabeeMediaMessageWithURI(Context context, String messageId, String path){
		ContentValues values = new ContentValues();
		values.put("mediaMessageLocalPathUri", path);
		
		String whereClause = "messageId=?";
		String[] whereArgs = new String[]{messageId};
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_MESSAGES, values, whereClause, whereArgs);

		whereClause = "messageId=?";
		values.clear();
		values.put("mediaUri", path);
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_MEDIA_CHATLINES, values, whereClause, whereArgs);
	}
	
	/**
	 * For each id, adds a delete for the message and a delete for its media chatline, then sends
	 * all of them in one batch. Ids with no matching row simply delete nothing.
	 */
	public static void deleteChatLineValuesFromDB(Context context, String[] chatlineIDs){
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		int i;
		for (i = 0; i < chatlineIDs.length; i++) {	
			operations.add(ContentProviderOperation.newDelete(WasabeeContentProvider.CONTENT_URI_MESSAGES)
					.withSelection("messageId=?", new String[]{ chatlineIDs[i] })
					.build());	
			operations.add(ContentProviderOperation.newDelete(WasabeeContentProvider.CONTENT_URI_MEDIA_CHATLINES)
					.withSelection("messageId=?", new String[]{ chatlineIDs[i] })
					.build());
		}		 
		try {
			context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", operations);
		} catch (RemoteException | OperationApplicationException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		}
	}		
	
	/**
	 * Builds one placeholder per id so the array can be passed whole as selection arguments; for
	 * three ids the clause becomes "phoneCallId=? OR phoneCallId=? OR phoneCallId=?". The loop
	 * starts at 1 because the first placeholder is already in the clause.
	 */
	public static void deletePhoneCallValuesFromDB(Context context, String[] phoneCallIDs){
		String whereClause = "phoneCallId=?";
		for (int i = 1; i < phoneCallIDs.length; i++) {
			whereClause += " OR phoneCallId=?";	
		}
		context.getContentResolver().delete(WasabeeContentProvider.CONTENT_URI_PHONE_CALLS, whereClause, phoneCallIDs);
	}	
	
	/**
	 * Deletes each conversation together with its messages and media chatlines. All three tables
	 * are matched on their conversationId column, which is why the messages clause is reused for
	 * media chatlines.
	 */
	public static void deleteConversationsByConversationId(Context context, String[] conversationIDs){
		String whereClauseConversation = "conversationId=?";
		String whereClauseMessages = "conversationId=?";
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (int i = 0; i < conversationIDs.length; i++) {
			
			operations.add(ContentProviderOperation.newDelete(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS)
					.withSelection(whereClauseConversation, new String[]{conversationIDs[i]})
					.build());	
			operations.add(ContentProviderOperation.newDelete(WasabeeContentProvider.CONTENT_URI_MESSAGES)
					.withSelection(whereClauseMessages, new String[]{conversationIDs[i]})
					.build());
			
			operations.add(ContentProviderOperation.newDelete(WasabeeContentProvider.CONTENT_URI_MEDIA_CHATLINES)
					.withSelection(whereClauseMessages, new String[]{conversationIDs[i]})
					.build());
		}
		
        try {
			context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", operations);
		} catch (RemoteException|OperationApplicationException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Removes aggregations and their calls in one batch. Every aggregation delete is queued before
	 * any call delete. Aggregations are found through their conversationId column and calls
	 * through phoneCallAggregationId, both given the same id.
	 */
	public static void deletePhoneCallAggregationById(Context context, String[] phoneCallAggregationIds){
		String whereClausePhoneCallAggregations = "conversationId=?";
		String whereClausePhoneCalls = "phoneCallAggregationId=?";

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (int i = 0; i < phoneCallAggregationIds.length; i++) {
			operations.add(ContentProviderOperation.newDelete(WasabeeContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS)
					.withSelection(whereClausePhoneCallAggregations, new String[]{phoneCallAggregationIds[i]})
					.build());	
		}
		
		for (int i = 0; i < phoneCallAggregationIds.length; i++) {
			operations.add(ContentProviderOperation.newDelete(WasabeeContentProvider.CONTENT_URI_PHONE_CALLS)
					.withSelection(whereClausePhoneCalls, new String[]{phoneCallAggregationIds[i]})
					.build());	
		}
		
        try {
			context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", operations);
		} catch (RemoteException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Deletes conversations whose conversationMembers equals a given msisdn, which matches
	 * conversations created by insertConversationToDB with that sender. Messages and media
	 * chatlines are not touched here.
	 */
	public static void deleteConversationsBySenderMsisdn(Context context, String[] senderContactMsisdns){
		String whereClauseConversation = "conversationMembers=?";
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for (int i = 0; i < senderContactMsisdns.length; i++) {
			
			operations.add(ContentProviderOperation.newDelete(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS)
					.withSelection(whereClauseConversation, new String[]{senderContactMsisdns[i]})
					.build());
		}
		
        try {
			context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", operations);
		} catch (RemoteException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Records the sinchId and the timestamp for the message with this messageId, replacing the
	 * timestamp set at insert.
	 */
	public static void updateChatLineWithSinchId(Context context, String messageId, String timestamp, String sinchId){
		String whereClause = "messageId=?";
		String[] whereArgs = new String[]{messageId};
		ContentValues values = new ContentValues();
		values.put("sinchId", sinchId);
		values.put("timestamp", timestamp);
		context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_MESSAGES, values, whereClause, whereArgs);	
	}	
	
	/**
	 * Stores the enum constant's name as text in messageState. Any exception from the update is
	 * caught and ignored, so callers get no signal of failure.
	 */
	public static void updateWasabeeMessageStatus(Context context, Message message, Message.MessageState status){
		try {
			ContentValues values = new ContentValues();
			values.put("messageState",(status.name()));
			String whereClause = "messageId=?";
			String[] whereArgs = new String[] { message.id};
			context.getContentResolver().update(WasabeeContentProvider.CONTENT_URI_MESSAGES,
					values, whereClause, whereArgs);
		} catch (Exception e) { }
	}		
	
	/**
	 * Queues one insert per clicked offer with no existence check, so the same click given twice
	 * produces two rows.
	 */
	public static void batchInsertClickedOffers(Context context, ArrayList<ClickedOfferDetails> clickedOffersArray){
		ArrayList<ContentProviderOperation> addOperations = new ArrayList<ContentProviderOperation>();
		
		for(ClickedOfferDetails cOffers : clickedOffersArray){
			ContentValues values = new ContentValues();
			values.put("clickedId", cOffers.getClickId());
			values.put("appId", cOffers.getAppid());
			values.put("referrer", cOffers.getReferrer());
			values.put("deviceId", cOffers.getDeviceid());
			values.put("clickDate", cOffers.getClickdate());
		    addOperations.add(ContentProviderOperation.newInsert(WasabeeContentProvider.CONTENT_URI_CLICKED_OFFERS).withValues(values).build());
		}
		 
        try {
			context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", addOperations);
		} catch (RemoteException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Records a blocked contact: blockedUserId receives the contact's name and blockedMsisdn the
	 * number used for later deletion.
	 */
	public static void insertBlockedUserToDB(Context context, Contact c){
		ContentValues values = new ContentValues();
		values.put("blockedUserId", c.name);
		values.put("blockedMsisdn", c.msisdn);
		context.getContentResolver().insert(WasabeeContentProvider.CONTENT_URI_BLOCKED_USERS, values);
	}		
	
	/**
	 * Builds the same OR chain as deletePhoneCallValuesFromDB, one placeholder per msisdn, so
	 * every given number is unblocked in one delete.
	 */
	public static void deleteBlockUserFromDB(Context context, String[] blockedUsers){
		String whereClause = "blockedMsisdn=?";
		for (int i = 1; i < blockedUsers.length; i++) {
			whereClause += " OR blockedMsisdn=?";				
		}
		context.getContentResolver().delete(WasabeeContentProvider.CONTENT_URI_BLOCKED_USERS, whereClause, blockedUsers);
	}	
	
	/**
	 * Turns the chosen period into a cut-off date 10, 30 or 90 days back and deletes this
	 * conversation's messages whose timestamp is at or before it. Any other period leaves zeroDate
	 * null, so nothing is deleted. Media chatline rows are not removed here.
	 */
	public static void deleteChatMessagesFromDB(Context context, String conversationId, ClearChatDialog.ChatClearPeriod chatClearPeriod){
		String zeroDate = null;
		if(chatClearPeriod == ClearChatDialog.ChatClearPeriod.OLDER_THAN_TEN_DAYS)
			zeroDate = DateTimeUtils.getCalculatedDateFriendlyDateString(-10);
		else if(chatClearPeriod == ClearChatDialog.ChatClearPeriod.OLDER_THAN_THIRTY_DAYS)
			zeroDate = DateTimeUtils.getCalculatedDateFriendlyDateString(-30);
		else if(chatClearPeriod == ClearChatDialog.ChatClearPeriod.OLDER_THAN_THREE_MONTHS)
			zeroDate = DateTimeUtils.getCalculatedDateFriendlyDateString(-90);
		
		if(zeroDate != null){
			String whereClause = "conversationId=? AND timestamp<=?";
			String[] whereArgs = new String[]{conversationId, zeroDate};
			context.getContentResolver().delete(WasabeeContentProvider.CONTENT_URI_MESSAGES, whereClause, whereArgs);
		}
	}		
}

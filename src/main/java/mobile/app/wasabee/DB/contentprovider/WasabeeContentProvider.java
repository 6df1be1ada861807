/*
 * Exposes the app's SQLite tables to other components through content URIs under one authority,
 * with one collection path per table and, for most tables, a numeric item path. A static
 * UriMatcher turns each incoming URI into an integer code, and query, insert, delete and update
 * switch on that code to pick a table and, for item URIs, add an _id condition. The projection
 * arrays double as column whitelists that query checks before it runs. Each successful insert,
 * update or delete notifies observers of the URI it was given, and cursors from query watch their
 * own URI. applyBatch runs a list of operations, each calling back into these methods, inside one
 * database transaction.
 */
package mobile.app.wasabee.DB.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import mobile.app.wasabee.DB.database.WasabeeDataBaseHelper;

/**
 * Shares two pieces of state across calls: the static sURIMatcher, filled once when the class
 * loads, and the mDatabase helper, set in onCreate. Every data method depends on both.
 */
public class WasabeeContentProvider extends ContentProvider {

    // used for the UriMatcher
    private static final int CONVERSATIONS = 10;
    /**
     * Each collection code has an item code ten higher for the same path plus one numeric segment,
     * for example 20 for conversations/5 against 10 for conversations. CALL_RATES (150) is the
     * only code with no item partner, so call rates can be reached only as a whole collection. The
     * values only need to be distinct, because they are compared only with what sURIMatcher
     * returns.
     */
    private static final int CONVERSATION_ID = 20;
    private static final int WASABEE_MESSAGES = 30;
    private static final int WASABEE_MESSAGE_ID = 40;
    private static final int WASABEE_MESSAGES_OLD_TABLE = 50;
    private static final int WASABEE_MESSAGES_OLD_TABLE_ID = 60;
    private static final int PHONE_CALLS = 70;
    private static final int PHONE_CALL_ID = 80;
    private static final int MEDIA = 90;
    private static final int MEDIA_ID = 100;
    private static final int PHONE_CALL_AGGREGATIONS = 110;
    private static final int PHONE_CALL_AGGREGATION_ID = 120;
    private static final int WASABEE_CONTACTS = 130;
    private static final int WASABEE_CONTACTS_ID = 140;
    private static final int CALL_RATES = 150;
    private static final int CLICKED_OFFERS = 160;
    private static final int CLICKED_OFFERS_ID = 170;
    private static final int BLOCKED_USERS = 180;
    private static final int BLOCKED_USERS_ID = 190;
    private static final int TRANSACTIONS = 200;
    private static final int TRANSACTION_ID = 210;


    /**
     * Every content URI below is built from this string, and sURIMatcher matches only URIs whose
     * authority equals it. Android sends a URI to this provider only when this authority is the
     * one registered for it.
     */
    public static final String AUTHORITY = "mobile.app.wasabee.DB.contentprovider";
    private static final String BASE_PATH_CONVERSATIONS = "conversations";
    private static final String BASE_PATH_TRANSACTIONS = "transactions";
    private static final String BASE_PATH_MESSAGES = "messages";
    private static final String BASE_PATH_MEDIA_CHATLINES = "mediaChatlines";
    private static final String BASE_PATH_WASABEE_CONTACTS = "wasabeeContactsTableNew";
    private static final String BASE_PATH_MESSAGES_OLD_TABLE = "chatlines";
    private static final String BASE_PATH_PHONE_CALLS   = "phoneCalls" ;
    private static final String BASE_PATH_PHONE_CALL_AGGREGATIONS = "phoneCallsAggregations";
    private static final String BASE_PATH_CALL_RATES = "callRates" ;
    private static final String BASE_PATH_CLICKED_OFFERS = "clickedOffers";
    private static final String BASE_PATH_BLOCKED_USERS = "blocked_users";

    public static final Uri CONTENT_URI_TRANSACTIONS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_TRANSACTIONS);
    public static final Uri CONTENT_URI_CONVERSATIONS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_CONVERSATIONS);
    public static final Uri CONTENT_URI_MESSAGES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_MESSAGES);
    public static final Uri CONTENT_URI_MEDIA_CHATLINES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_MEDIA_CHATLINES);
    public static final Uri CONTENT_URI_WASABEE_CONTACTS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_WASABEE_CONTACTS);

    public static final Uri CONTENT_URI_MESSAGES_OLD_TABLE = Uri.parse(
            "content://" + AUTHORITY + "/" + BASE_PATH_MESSAGES_OLD_TABLE);

    public static final Uri CONTENT_URI_PHONE_CALLS  = Uri.parse(
            "content://" + AUTHORITY + "/" + BASE_PATH_PHONE_CALLS);

    public static final Uri CONTENT_URI_PHONE_CALL_AGGREGATIONS  = Uri.parse(
            "content://" + AUTHORITY + "/" + BASE_PATH_PHONE_CALL_AGGREGATIONS);

    public static final Uri CONTENT_URI_CALL_RATES  = Uri.parse(
            "content://" + AUTHORITY + "/" + BASE_PATH_CALL_RATES);

    public static final Uri CONTENT_URI_CLICKED_OFFERS  = Uri.parse(
            "content://" + AUTHORITY + "/" + BASE_PATH_CLICKED_OFFERS);

    public static final Uri CONTENT_URI_BLOCKED_USERS  = Uri.parse(
            "content://" + AUTHORITY + "/" + BASE_PATH_BLOCKED_USERS);

    /**
     * query uses only the sortOrder its caller supplies, so this ordering takes effect only when a
     * caller passes it in. It names a column called timestamp, which is listed in the messages,
     * chatlines and transactions projections. The other tables list orderTimestamp instead.
     */
    public static final String SORT_ORDER = "timestamp DESC";

    /**
     * Each projection array is the full set of column names that query accepts for its table,
     * checked by checkColumns through createAvailableColumnsHash. A column that exists in the
     * table but is missing from its array makes any projection naming it fail with
     * IllegalArgumentException. Adding a column to a table therefore also means adding it here.
     */
    public static final String [] TRANSACTIONS_PROJECTION = new String[] { BaseColumns._ID,
             "transactionId",
             "type",
             "recipient",
             "credits",
             "currency",
             "timestamp",
             "value",
             "transactionStatus",
             "offerName",
             "countryCode",
             "carrier"
             };

    /**
     * Unlike the other arrays, this one has no BaseColumns._ID entry. A call-rates query whose
     * projection includes _id is therefore rejected by checkColumns.
     */
    public static final String[] CALL_RATES_PROJECTION = new String[] {
            "type",
            "rate",
            "countryCode",
            "destination"
            };

    public static final String[] PHONE_CALL_AGGREGATIONS_PROJECTION = new String[] {
        BaseColumns._ID,
        "calledContactMsisdn",
        "calledContactName",
        "conversationId",
        "orderTimestamp"
    };

    public static final String[] CONVERSATIONS_PROJECTION = new String[] {
            BaseColumns._ID,
            "conversationId",
            "conversationMembers",
            "conversationMembersName",
            "orderTimestamp"
    };

    public static final String[] PHONE_CALLS_PROJECTION = new String[] {
            BaseColumns._ID,
            "phoneCallId",
            "phoneCallAggregationId",
            "calledContactName",
            "calledContactMsisdn",
            "callDuration",
            "orderTimestamp",
            "callIncoming"
    };

    public static final String[] MEDIA_CHATLINE_PROJECTION = new String[] {
            BaseColumns._ID,
            "messageId",
            "conversationId",
            "timesatmp",
            "mediaUri"
    };

    /**
     * query and createAvailableColumnsHash map both the messages collection path and its item path
     * to this whitelist.
     */
    public static final String[] MESSAGES_PROJECTION = new String[] {
            BaseColumns._ID,
            "conversationId",
            "messageId",
            "sinchId",
            "senderMsisdn",
            "incoming",
            "recipients",
            "messageType",
            "timestamp",
            "messageBody",
            "messageState",
            "mediaMessageLocalPathUri",
            "mediaMessageUrl",
            "mediaMessageUrlPreview"
    };

    public static final String[] WASABEE_CONTACTS_NEW_PROJECTION = new String[] {

            BaseColumns._ID ,
            "contact_id",
            "msisdn",
            "displayName",
            "photoUri" ,
            "contactLookupKey" ,
            "isWasabeeUser",
            "isDeleted",
            "smsCost",
            "contactType" ,
            "customName" ,
            "contactNumber",
            "lastUpdate",
            "typingStatus"};

    /**
     * The chatlines table can be read through query, but insert, update and delete have no case
     * for its codes. Writes to it fall to their default branches and throw
     * IllegalArgumentException.
     */
    public static final String[] MESSAGES_OLD_TABLE_PROJECTION = new String[] {
            BaseColumns._ID,
            "chatline",
            "chatLineDelivered",
            "chatLineFailedToDeliver",
            "chatLineId",
            "chatLineRead",
            "chatLineRecipient",
            "chatLineSent",
            "chatLineSinchId",
            "chatLineType",
            "phoneNumber",
            "sender",
            "timestamp"
    };

    public static final String[] CLICKED_OFFERS_PROJECTIOIN = new String[] {
            BaseColumns._ID,
            "clickedId",
            "appId",
            "referrer",
            "deviceId",
            "clickDate"
    };

    public static final String[] BLOCKED_USERS_PROJECTION = new String [] {
        BaseColumns._ID,
        "blockedMsisdn"
    };
    
    /**
     * Built with NO_MATCH, so any URI that fits no pattern below returns -1 from match(). Each
     * method's switch sends -1 to its default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The "#" wildcard matches exactly one segment made only of digits. So conversations/12
        // matches CONVERSATION_ID, while conversations/abc and conversations/12/x match nothing.
        // Because of this, getLastPathSegment() in every item branch returns a plain number.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CONVERSATIONS, CONVERSATIONS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CONVERSATIONS + "/#", CONVERSATION_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MESSAGES, WASABEE_MESSAGES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MESSAGES + "/#", WASABEE_MESSAGE_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MEDIA_CHATLINES, MEDIA);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MEDIA_CHATLINES + "/#", MEDIA_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_WASABEE_CONTACTS , WASABEE_CONTACTS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_WASABEE_CONTACTS + "/#", WASABEE_CONTACTS_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MESSAGES_OLD_TABLE , WASABEE_MESSAGES_OLD_TABLE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_MESSAGES_OLD_TABLE + "/#", WASABEE_MESSAGES_OLD_TABLE_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CALLS , PHONE_CALLS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CALLS + "/#" , PHONE_CALL_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CALL_AGGREGATIONS , PHONE_CALL_AGGREGATIONS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_PHONE_CALL_AGGREGATIONS + "/#" , PHONE_CALL_AGGREGATION_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CALL_RATES , CALL_RATES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CLICKED_OFFERS , CLICKED_OFFERS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_CLICKED_OFFERS + "/#", CLICKED_OFFERS_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_BLOCKED_USERS, BLOCKED_USERS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_BLOCKED_USERS + "/#", BLOCKED_USERS_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_TRANSACTIONS, TRANSACTIONS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_TRANSACTIONS + "/#", TRANSACTION_ID);
    }

    /**
     * Set once in onCreate and read by query, insert, delete, update and applyBatch. Each of them
     * asks it for the database on every call instead of keeping a database field.
     */
    private WasabeeDataBaseHelper mDatabase;

    /**
     * Only constructs the helper. No database is opened here; the first getWritableDatabase call
     * in a later query or write does that.
     */
    @Override
    public boolean onCreate() {
        mDatabase = new WasabeeDataBaseHelper(getContext());
        return false;
    }

    /**
     * The result is built in four steps: the projection is checked against the table's whitelist,
     * a table is chosen from the URI's first path segment, item codes add an _id filter, and the
     * query runs with the caller's selection, arguments and sort order. The returned cursor is
     * registered on the caller's URI, so later notifyChange calls on it reach the cursor's
     * observers.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Uisng SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Makes the builder emit SELECT DISTINCT, so result rows that are identical in every
        // projected column come back once. For example, projecting only calledContactMsisdn from
        // phoneCalls gives each number a single time, however many calls share it.
        queryBuilder.setDistinct(true);

        // Check if the caller has requested a column which does not exists
        checkColumns(uri, projection);

        // Set the table: an item's URI names it as its base URI does
        Uri tableUri = uri.getPathSegments().size() > 1 ? Uri.parse("content://" + AUTHORITY + "/" + uri.getPathSegments().get(0)) : uri;
        if (tableUri.compareTo(CONTENT_URI_CONVERSATIONS) == 0 ){

            queryBuilder.setTables("conversations");

        } else if (tableUri.compareTo(CONTENT_URI_MESSAGES) == 0) {
            queryBuilder.setTables("messages");

        } else if (tableUri.compareTo(CONTENT_URI_MEDIA_CHATLINES) == 0) {
            queryBuilder.setTables("mediaChatlines");

        } else if (tableUri.compareTo(CONTENT_URI_MESSAGES_OLD_TABLE) == 0) {
            queryBuilder.setTables("chatlines");

        } else if (tableUri.compareTo(CONTENT_URI_PHONE_CALLS) == 0) {
            queryBuilder.setTables("phoneCalls");

        } else if (tableUri.compareTo(CONTENT_URI_PHONE_CALL_AGGREGATIONS) == 0) {
            queryBuilder.setTables("phoneCallsAggregations");

        } else if (tableUri.compareTo(CONTENT_URI_CALL_RATES) == 0) {
            queryBuilder.setTables("callRates");

        } else if (tableUri.compareTo(CONTENT_URI_CLICKED_OFFERS) == 0 ){
            queryBuilder.setTables("clickedOffers");
            
        } else if (tableUri.compareTo(CONTENT_URI_BLOCKED_USERS) == 0) {
            queryBuilder.setTables("blocked_users");

        } else if (tableUri.compareTo(CONTENT_URI_TRANSACTIONS) == 0) {
            queryBuilder.setTables("transactions");

        } else {
            // Any URI that equals none of the constants above lands here, including the contacts
            // path. The switch below still sends URIs unknown to sURIMatcher to its default
            // branch, so this table is only queried for a matched code.
            queryBuilder.setTables("wasabeeContactsTableNew");
        }

        // If it is a single id (dir) , add the ID to the original query

        int uriType = sURIMatcher.match(uri);

        // Collection codes leave the builder unfiltered, so only the caller's selection applies.
        // Item codes add an _id condition through appendWhere, which SQLiteQueryBuilder joins to
        // the caller's selection with AND.
        switch (uriType) {

            case CONVERSATIONS:
                break;

            case CONVERSATION_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;

            case WASABEE_MESSAGES:
                break;

            case WASABEE_MESSAGE_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;

            case MEDIA:
                break;

            case MEDIA_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;

            case WASABEE_MESSAGES_OLD_TABLE:
                break;

            case WASABEE_MESSAGES_OLD_TABLE_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;

            case PHONE_CALLS:
                break;

            case PHONE_CALL_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;

            case PHONE_CALL_AGGREGATIONS:
                break;

            case PHONE_CALL_AGGREGATION_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;

            case CLICKED_OFFERS_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;

            // Call rates have no item pattern, so this collection case is the only way into the
            // callRates table.
            case CALL_RATES:
                break;

            case CLICKED_OFFERS:
                break;

            case WASABEE_CONTACTS:
                break;

            case WASABEE_CONTACTS_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;

            case BLOCKED_USERS:
                break;

            case BLOCKED_USERS_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;
            case TRANSACTIONS:
                break;
            case TRANSACTION_ID:
                // adding the ID to the original query
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
                break;
            // Reached when match() returns NO_MATCH. An example is a path with extra segments,
            // such as messages/5/x.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Reads go through the writable handle as well, the same one the write methods use.
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // The two nulls are the groupBy and having clauses. A null projection selects every
        // column, and a null sortOrder leaves the row order to SQLite.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The cursor is returned unread. Closing it is the caller's job.
        return cursor;
    }

    /**
     * Gives null for every URI, including ones the matcher does not recognise.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Accepts only collection URIs. The row goes into the matching table and its new row id is
     * returned inside a relative Uri built from the base path.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();

        // Holds the row id from insertWithOnConflict. Every case that does not throw assigns it
        // before the return uses it.
        long id = 0;

        String basePath;

        // Only the ten collection codes are handled here. Item URIs and both chatlines codes reach
        // the default branch and throw.
        switch (uriType) {

            case CONVERSATIONS:

                basePath = BASE_PATH_CONVERSATIONS;
                // With CONFLICT_REPLACE, a new row that collides with an existing row on a unique
                // or primary key deletes the old row and stores the new one. Repeating an insert
                // with the same key therefore overwrites the row instead of failing.
                id = sqlDB.insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case WASABEE_MESSAGES:

                basePath = BASE_PATH_MESSAGES;
                id = sqlDB.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                break;

            case MEDIA:

                basePath = BASE_PATH_MEDIA_CHATLINES;
                id = sqlDB.insertWithOnConflict("mediaChatlines", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case PHONE_CALLS:

                basePath = BASE_PATH_PHONE_CALLS;
                id = sqlDB.insertWithOnConflict("phoneCalls", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case PHONE_CALL_AGGREGATIONS:

                basePath = BASE_PATH_PHONE_CALL_AGGREGATIONS;
                id = sqlDB.insertWithOnConflict("phoneCallsAggregations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case WASABEE_CONTACTS:

                basePath = BASE_PATH_WASABEE_CONTACTS;
                id = sqlDB.insertWithOnConflict("wasabeeContactsTableNew", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case CALL_RATES:

                basePath = BASE_PATH_CALL_RATES;
                id = sqlDB.insertWithOnConflict("callRates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case CLICKED_OFFERS:

                basePath = BASE_PATH_CLICKED_OFFERS;
                id = sqlDB.insertWithOnConflict("clickedOffers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case BLOCKED_USERS:

                basePath = BASE_PATH_BLOCKED_USERS;
                id = sqlDB.insertWithOnConflict("blocked_users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case TRANSACTIONS:
                basePath = BASE_PATH_TRANSACTIONS;
                id = sqlDB.insertWithOnConflict("transactions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            default:
                // Thrown before any write and before notifyChange, so an unknown URI leaves both
                // the database and the observers untouched.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified on the collection URI the caller passed. Cursors that query
        // registered on that URI are among them.
        getContext().getContentResolver().notifyChange(uri, null);

        System.out.println("row inserted " + id);

        // The result holds only the base path and id, for example messages/42 for a new messages
        // row with id 42. It carries no content scheme or authority.
        return Uri.parse(basePath + "/" + id);
    }

    /**
     * Every code except the two chatlines codes is handled. Collection codes delete by the
     * caller's selection, and item codes delete by _id, further narrowed by the selection when one
     * is given. The return value is the row count reported by SQLiteDatabase.delete.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();
        int rowsDeleted = 0;
        String id;

        switch (uriType) {

            // A null or empty selection here puts no WHERE clause on the delete, so every row of
            // the table is removed.
            case CONVERSATIONS:

                rowsDeleted = sqlDB.delete(
                        "conversations",
                        selection,
                        selectionArgs);
                break;

            // The "#" pattern guarantees that id holds only digits, so it is concatenated straight
            // into the WHERE clause.
            case CONVERSATION_ID:

                id = uri.getLastPathSegment();
                // When selection is empty, selectionArgs are not passed on, because the clause
                // _id=<id> has no placeholders to bind them to.
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "conversations",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    // For conversations/3 with selection conversationId=? and args {"abc"}, the
                    // clause becomes _id=3 and conversationId=? with "abc" bound. At most one row
                    // goes, and only if both conditions hold.
                    rowsDeleted = sqlDB.delete(
                            "conversations",
                            BaseColumns._ID + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;

            case WASABEE_MESSAGES:

                rowsDeleted = sqlDB.delete(
                        "messages",
                        selection,
                        selectionArgs);

                break;

            case WASABEE_MESSAGE_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "messages",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "messages",
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }
                break;

            case MEDIA:

                rowsDeleted = sqlDB.delete(
                        "mediaChatlines",
                        selection,
                        selectionArgs);

                break;

            case MEDIA_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "mediaChatlines",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "mediaChatlines",
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }
                break;

            case PHONE_CALLS:

                rowsDeleted = sqlDB.delete(
                        "phoneCalls",
                        selection,
                        selectionArgs);

                break;

            case PHONE_CALL_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "phoneCalls",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "phoneCalls",
                            BaseColumns._ID + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;

            case PHONE_CALL_AGGREGATIONS:

                rowsDeleted = sqlDB.delete(
                        "phoneCallsAggregations",
                        selection,
                        selectionArgs);

                break;

            case PHONE_CALL_AGGREGATION_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "phoneCallsAggregations",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "phoneCallsAggregations",
                            BaseColumns._ID + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;

            // Call rates have no item pattern, so a call-rates delete always goes by selection
            // alone.
            case CALL_RATES:

                rowsDeleted = sqlDB.delete(
                        "callRates",
                        selection,
                        selectionArgs);

                break;

            case WASABEE_CONTACTS:

                rowsDeleted = sqlDB.delete(
                        "wasabeeContactsTableNew",
                        selection,
                        selectionArgs);
                break;

            case WASABEE_CONTACTS_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "wasabeeContactsTableNew",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "wasabeeContactsTableNew",
                            BaseColumns._ID + "=" + id + " and "
                                    + selection,
                            selectionArgs);
                }
                break;

            // The item case appears before its collection case here. The order of switch cases has
            // no effect on which branch runs.
            case CLICKED_OFFERS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "clickedOffers",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "clickedOffers",
                            BaseColumns._ID + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }

                break;

            case CLICKED_OFFERS:

                rowsDeleted = sqlDB.delete(
                        "clickedOffers",
                        selection,
                        selectionArgs);
                break;

            case BLOCKED_USERS:
                
                rowsDeleted = sqlDB.delete(
                        "blocked_users",
                        selection,
                        selectionArgs);
                
                break;
                
           // Same shape as the other item cases: _id alone when selection is empty, otherwise _id
           // joined by AND to the caller's selection and arguments.
           case BLOCKED_USERS_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "blocked_users",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "blocked_users",
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }
                break;

            case TRANSACTIONS:
              rowsDeleted = sqlDB.delete(
                      "transactions",
                      selection,
                      selectionArgs);
              break;

            case TRANSACTION_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsDeleted = sqlDB.delete(
                            "transactions",
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "transactions",
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }
                break;

            // Thrown before notifyChange, so nothing is reported for an unknown URI.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Runs even when rowsDeleted is zero. Observers of the URI are told of a change whether or
        // not any row matched.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    /**
     * Mirrors delete: the same handled codes, with collection codes updating by selection and item
     * codes by _id narrowed by selection. The values are written to every matching row, and the
     * count of changed rows is returned.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDatabase.getWritableDatabase();

        String id;
        int rowsUpdated = 0;

        // SQLiteDatabase.update rejects null or empty values with IllegalArgumentException, so
        // callers must supply at least one column.
        switch (uriType) {

            case CONVERSATIONS:

                rowsUpdated = sqlDB.update(
                        "conversations",
                        values,
                        selection,
                        selectionArgs);

                break;

            // For conversations/9 with an empty selection, values are written to the row whose _id
            // is 9 and nothing else, and rowsUpdated is 1 or 0.
            case CONVERSATION_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update(
                            "conversations",
                            values,
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "conversations",
                            values,
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }

                break;

            case WASABEE_MESSAGES:

                rowsUpdated = sqlDB.update("messages",
                        values, selection, selectionArgs);

                break;

            case WASABEE_MESSAGE_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update("messages",
                            values, BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("messages",
                            values, BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }

                break;

            case MEDIA:

                rowsUpdated = sqlDB.update(
                        "mediaChatlines",
                        values,
                        selection,
                        selectionArgs);

                break;

            case MEDIA_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update(
                            "mediaChatlines",
                            values,
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "mediaChatlines",
                            values,
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }

                break;

            case PHONE_CALLS:

                rowsUpdated = sqlDB.update(
                        "phoneCalls",
                        values,
                        selection,
                        selectionArgs);
                break;

            case PHONE_CALL_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update(
                            "phoneCalls",
                            values,
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "phoneCalls",
                            values,
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }

                break;

            case PHONE_CALL_AGGREGATIONS:

                rowsUpdated = sqlDB.update(
                        "phoneCallsAggregations",
                        values,
                        selection,
                        selectionArgs);

                break;

            case PHONE_CALL_AGGREGATION_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update(
                            "phoneCallsAggregations",
                            values,
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "phoneCallsAggregations",
                            values,
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }

                break;

            // Call rates have no item pattern, so updates there always go by the caller's
            // selection alone.
            case CALL_RATES:

                rowsUpdated = sqlDB.update(
                        "callRates",
                        values,
                        selection,
                        selectionArgs);

                break;

            case WASABEE_CONTACTS:

                rowsUpdated = sqlDB.update(
                        "wasabeeContactsTableNew",
                        values,
                        selection,
                        selectionArgs);
                break;

            case WASABEE_CONTACTS_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update(
                            "wasabeeContactsTableNew",
                            values,
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "wasabeeContactsTableNew",
                            values,
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }

                break;

            case CLICKED_OFFERS:
                rowsUpdated = sqlDB.update(
                        "clickedOffers",
                        values,
                        selection,
                        selectionArgs);

                break;

            case CLICKED_OFFERS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update(
                            "clickedOffers",
                            values,
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "clickedOffers",
                            values,
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }
                break;

            case BLOCKED_USERS:
                 rowsUpdated = sqlDB.update(
                         "blocked_users",
                        values,
                        selection,
                        selectionArgs);
                 
                 break;
                
            // The id again comes from the digit-only segment matched by "#". It is combined with
            // the selection exactly as in the other item cases.
            case BLOCKED_USERS_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update(
                            "blocked_users",
                            values,
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "blocked_users",
                            values,
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }

                break;
            case TRANSACTIONS:
                rowsUpdated = sqlDB.update(
                        "transactions",
                        values,
                        selection,
                        selectionArgs);
                break;

            case TRANSACTION_ID:

                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {

                    rowsUpdated = sqlDB.update(
                            "transactions",
                            values,
                            BaseColumns._ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(
                            "transactions",
                            values,
                            BaseColumns._ID + "=" + id + " and " + selection,
                            selectionArgs);
                }

                break;

            // An unmatched URI, including either chatlines code, throws before any row changes or
            // notification.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // As in delete, observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);

        // Prints the URI, not the number of rows, to standard output.
        System.out.println("row updated " + uri);

        return rowsUpdated;
    }

    /**
     * Each ContentProviderOperation calls back into this provider's insert, update, delete or
     * query. Those methods get their database from the same mDatabase helper that opens the
     * transaction here. Results are collected in order so later operations can refer to earlier
     * ones by index.
     */
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        // Sized so that operation k (counting from 0) writes its result to slot k. Slots after the
        // current operation are still null while it runs.
        ContentProviderResult[] result = new ContentProviderResult[operations.size()];
        int i = 0;
        // Opens the database object in "write" mode.
        SQLiteDatabase db = mDatabase.getWritableDatabase();

        // Whatever happens inside, the finally block ends the transaction. The changes are
        // committed only if setTransactionSuccessful was reached first; otherwise everything done
        // by earlier operations is rolled back.
        try {
            // Begin a transaction
            db.beginTransaction();

            // Java evaluates the index in result[i] before the ++i in the argument list runs. So
            // operation k fills slot k and receives k + 1 as its back-reference count, with the
            // shared result array as its back-references.
            for (ContentProviderOperation operation : operations) {

                // Chain the result for back references
                result[i] = operation.apply(this, result, ++i);

            }
            // Reached only when every operation applied without throwing. Any exception skips it,
            // including an IllegalArgumentException for an unknown URI, and the whole batch is
            // undone.
            db.setTransactionSuccessful();
        } catch (OperationApplicationException opError) {

            // Records the failure message with Crashlytics at error level. Only
            // OperationApplicationException is logged here; other exceptions pass straight through
            // after the rollback.
            Crashlytics.log(Log.ERROR,"Wasabee",opError.getMessage());
            opError.printStackTrace();
            // Rethrown after logging, so the caller still sees the failure and gets no partial
            // result array.
            throw opError;
        } finally {

            // End the transaction
            db.endTransaction();
        }
        // Returned only after a commit. Each slot holds the result its operation produced, in the
        // same order as the input list.
        return result;
    }

    /**
     * A null projection skips the check entirely, and query then selects all columns. An empty
     * array also passes, because an empty set is contained in any set.
     */
    private void checkColumns(Uri uri, String[] projection) {
        if (projection != null) {
            // Duplicate names in the projection collapse in the set, so requesting the same column
            // twice passes the check.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = createAvailableColumnsHash(uri);

            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                // Raised before the table is chosen or the database opened. For example,
                // requesting "rate" from conversations fails here, because that name appears only
                // in CALL_RATES_PROJECTION.
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Builds a new set from the projection array that belongs to the URI's matcher code.
     * Collection and item codes of one table share the same whitelist.
     */
    private HashSet<String> createAvailableColumnsHash(Uri uri){
        HashSet<String> available = null;
        int uriType = sURIMatcher.match(uri);

        switch (uriType) {

            case CONVERSATIONS:
            case CONVERSATION_ID:

                available = new HashSet<String>(Arrays.asList(CONVERSATIONS_PROJECTION));

                break;

            case WASABEE_MESSAGES:
            case WASABEE_MESSAGE_ID:

                available = new HashSet<String>(Arrays.asList(MESSAGES_PROJECTION));

                break;

            case MEDIA:
            case MEDIA_ID:

                available = new HashSet<String>(Arrays.asList(MEDIA_CHATLINE_PROJECTION));

                break;

            case WASABEE_MESSAGES_OLD_TABLE:
            case WASABEE_MESSAGES_OLD_TABLE_ID:

                available = new HashSet<String>(Arrays.asList(MESSAGES_OLD_TABLE_PROJECTION));

                break;

            case PHONE_CALLS:
            case PHONE_CALL_ID:

                available = new HashSet<String>(Arrays.asList(PHONE_CALLS_PROJECTION));

                break;

            case PHONE_CALL_AGGREGATIONS:
            case PHONE_CALL_AGGREGATION_ID:

                available = new HashSet<String>(Arrays.asList(
                        PHONE_CALL_AGGREGATIONS_PROJECTION));

                break;

            // Only the collection code is listed, since call rates have no item pattern.
            case CALL_RATES:

                available = new HashSet<String>(Arrays.asList(
                        CALL_RATES_PROJECTION));

                break;

            case WASABEE_CONTACTS:
            case WASABEE_CONTACTS_ID:

                available = new HashSet<String>(Arrays.asList(
                        WASABEE_CONTACTS_NEW_PROJECTION));

                break;


            case CLICKED_OFFERS:
            case CLICKED_OFFERS_ID:

                available = new HashSet<String>(Arrays.asList(
                        CLICKED_OFFERS_PROJECTIOIN));

                break;

            case BLOCKED_USERS:
            case BLOCKED_USERS_ID:
                available = new HashSet<String>(Arrays.asList(
                        BLOCKED_USERS_PROJECTION));
                break;

            case TRANSACTIONS:
            case TRANSACTION_ID:
                available = new HashSet<String>(Arrays.asList(
                        TRANSACTIONS_PROJECTION));
                break;
        }

        // Returns null when the code matches none of the cases, for example NO_MATCH or the
        // CALL_RATES item path that sURIMatcher never defines.
        return available;
    }
}

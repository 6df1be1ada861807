/*
 * Read-only helpers over the app's content provider tables (transactions, contacts, messages,
 * conversations, phone calls, call aggregations, call rates, clicked offers, blocked users, media
 * chat lines), plus the platform contacts and MediaStore providers. Most methods send a "?"
 * placeholder selection through the context's ContentResolver. Each then either checks only the
 * row count, reads the first row, or walks the cursor with a parse helper that turns the current
 * row's named columns into a data object. The parse helpers read only the row the cursor is on, so
 * callers must position the cursor before calling them. No state is kept between calls.
 * getCallRateInfo combines queryCallRate with the credit balance from PreferencesManager, and
 * getImagesStorageUris resolves each content uri through uriToFullImage.
 */
package mobile.app.wasabee.DB.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.data.CallRateInfo;
import mobile.app.wasabee.data.ClickedOfferDetails;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.data.PhoneCall;
import mobile.app.wasabee.data.PhoneCallAggregation;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

import org.json.JSONArray;

/**
 * This class is used for getting data from the content Provider
 */
public class WasabeeQueries {

    /**
     * Checks whether a transaction with the given id is already in the database
     *
     * @param context
     * @param transactionId
     * @return boolean
     */
    public static boolean transactionExists(Context context, String transactionId) {

        // Starts as true and is cleared only when the cursor is null or has no rows, so one or
        // more rows with this transactionId (duplicates included) give true.
        boolean existsTransactionId = true;
        // Only the row count is used, so the timestamp sort order does not change the result.
        Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_TRANSACTIONS,
                WasabeeContentProvider.TRANSACTIONS_PROJECTION, "transactionId=?",
                new String[]{transactionId}, "timestamp");
        if (c != null) {
            if (c.getCount() <= 0) {
                existsTransactionId = false;
            }
            c.close();
        } else {
            existsTransactionId = false;
        }
        return existsTransactionId;
    }

    /**
     * Query Current User Contact(alternatively, get the user name from the android account manager)
     *
     * @param context
     * @return HashMap<String, String>
     */

    public static HashMap<String, String> queryUserNameAndPhotoUri(Context context) {

        // The returned map holds the keys NAME, PHOTO_URI and PROFILE_ID on every path; PHOTO_URI
        // stays null and PROFILE_ID becomes "-1" when no profile row was read.
        HashMap<String, String> userProfileInfoMap = new HashMap<>();
        String name = null;
        String photoUri = null;
        int profileId = -1;


        final String selection = null;

        // With no selection, every row the user-contact uri returns is a candidate; the code then
        // reads the is_user_profile, display_name, photo_thumb_uri and _id columns by name.
        Cursor cursor = context.getContentResolver().query(ContactsQuery.USER_CONTACT_CONTENT_URI,
                ContactsQuery.USER_CONTACT_PROJECTION, selection,
                null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // With two or more rows, the cursor advances until a row has is_user_profile equal
                // to 1; with exactly one row, that row is used without checking the flag.
                if (cursor.getCount() > 1) {
                    int isUserProfile = cursor.getInt(cursor.getColumnIndexOrThrow("is_user_profile"));
                    while (isUserProfile != 1) {
                        cursor.moveToNext();
                        isUserProfile = cursor.getInt(cursor.getColumnIndexOrThrow("is_user_profile"));
                    }
                }

                // All three values come from the row the cursor stopped on, so the name, photo and
                // id belong to the same contact row.
                name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                photoUri = cursor.getString(cursor.getColumnIndexOrThrow("photo_thumb_uri"));
                profileId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                cursor.close();
            }
        }

        /** get user name as a alternative way **/
        if (name == null) {
            // Reached when the cursor was null or empty, or when the chosen row's display_name was
            // null; the account name then stands in for the profile name.
            name = WasabeeUtils.getUserAccountName(context);
        }

        userProfileInfoMap.put("NAME", name);
        userProfileInfoMap.put("PHOTO_URI", photoUri);
        // A profileId that was never set stays -1 and is stored as the string "-1", so callers can
        // test for "-1" instead of null.
        userProfileInfoMap.put("PROFILE_ID", String.valueOf(profileId));

        return userProfileInfoMap;
    }

    /**
     * Queries the content provider based on the contact phone number
     *
     * @param context
     * @param contactMsisdn
     * @return Contact
     */

    public static Contact queryContact(Context context, String contactMsisdn) {
        // Stays null when the provider returns a null cursor or no row matches.
        Contact contact = null;

        // Remove any square brackets
        contactMsisdn = contactMsisdn.replace("[", "");
        contactMsisdn = contactMsisdn.replace("]", "");

        // Matching is exact on the stripped value, so an argument of "[123]" is looked up as
        // "123"; a null argument would fail earlier at replace with a NullPointerException.
        final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS,
                WasabeeContentProvider.WASABEE_CONTACTS_NEW_PROJECTION,
                "msisdn=?", new String[]{contactMsisdn}, null);

        if (c != null) {
            if (c.getCount() > 0) {

                c.moveToFirst();

                // Every matching row is parsed but each one overwrites the last, so with several
                // rows for one msisdn the contact returned is the last row in the provider's
                // default order.
                while (!c.isAfterLast()) {
                    contact = parseContact(c);
                    c.moveToNext();
                }
                c.close();
            }
        }

        return contact;

    }

    /**
     * query method for getting all contacts from the database
     *
     * @param context
     * @return ArrayList<Contact>
     */
    public static ArrayList<Contact> queryAllContacts(Context context) {

        // Returns an empty list, not null, when the cursor is null or has no rows.
        ArrayList<Contact> nativeContacts = new ArrayList<>();

        String selection = null;

       final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS,
                WasabeeContentProvider.WASABEE_CONTACTS_NEW_PROJECTION, selection,
                null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                // One Contact per row, in the provider's default order because no sort order is
                // passed.
                while (!cursor.isAfterLast()) {

                    Contact cursorContact = parseContact(cursor);
                    nativeContacts.add(cursorContact);
                    cursor.moveToNext();
                }
                cursor.close();

            }
        }

        return nativeContacts;

    }

    /**
     * Queries the content provider based on the message id
     *
     * @param context
     * @param messageId
     * @return Message
     */
    public static Message queryMessage(Context context, String messageId) {
        // Stays null when nothing matches; the cursor is closed on both the empty and non-empty
        // paths.
        Message message = null;

        final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_MESSAGES,
                WasabeeContentProvider.MESSAGES_PROJECTION,
                "messageId =?", new String[]{messageId}, null
        );

        // Only the first matching row is parsed; if several rows share a messageId, which one
        // comes first depends on the provider's default order.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = parseMessage(cursor);
            }
            cursor.close();
        }

        return message;

    }


    /**
     * Queries the content provider based on the contact name
     *
     * @param context
     * @param contactName
     * @return Contact
     */

    public static Contact queryContactWithDisplayName(Context context, String contactName) {

        Contact contact = null;

        // Looks up by exact displayName instead of msisdn; otherwise the same flow as
        // queryContact, so null means no match.
        final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS,
                WasabeeContentProvider.WASABEE_CONTACTS_NEW_PROJECTION,
                "displayName=?", new String[]{contactName}, null);

        if (c != null) {
            if (c.getCount() > 0) {

                c.moveToFirst();

                // As in queryContact, each row overwrites the previous one, so with duplicate
                // display names the last row wins.
                while (!c.isAfterLast()) {
                    contact = parseContact(c);
                    c.moveToNext();
                }
                c.close();
            }
        }

        return contact;

    }


    /**
     * Check the database to see if the contact has the delete flag set (isDeleted=1)
     *
     * @param context
     * @param msisdn
     * @return boolean
     */
    public static boolean contactIsMarkedDeleted(Context context, String msisdn) {

        // Both conditions must hold in one row: a contact whose rows carry isDeleted other than 1,
        // or that has no row at all, gives false.
        final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_WASABEE_CONTACTS,
                WasabeeContentProvider.WASABEE_CONTACTS_NEW_PROJECTION,
                "msisdn=? AND isDeleted=1", new String[]{msisdn}, null);

        // Set to true only when at least one row meets both msisdn and isDeleted=1.
        boolean value = false;

        if (c != null) {
            if (c.getCount() > 0) {
                value = true;
                c.close();
            }
        }

        return value;

    }


    /**
     * queries the conversations Database given the contact number
     *
     * @param context
     * @param contactMsisdn
     * @return Conversation
     */
    public static Conversation queryConversationByMsisdn(Context context, String contactMsisdn) {

        Conversation conversation = null;
        // A null context skips the query and returns null.
        if (context != null) {
            // The SQL replace calls strip "[" and "]" from the stored members column before
            // comparing, so a stored "[123]" matches the argument "123"; the argument itself is
            // not stripped here.
            final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS,
                    WasabeeContentProvider.CONVERSATIONS_PROJECTION,
                    "replace(replace(conversationMembers, '[', '' ), ']', '') =?", new String[]{contactMsisdn}, "orderTimestamp DESC"
            );


            if (cursor != null) {
                // Keeps the last conversation of the cursor
                cursor.moveToFirst();
                // Rows are sorted by orderTimestamp descending and each pass overwrites
                // conversation, so the one returned is the row with the smallest orderTimestamp;
                // an empty cursor leaves it null.
                for (int x = 0; x < cursor.getCount(); x++) {
                    if (!cursor.isAfterLast()) {
                        conversation = parseConversation(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return conversation;
    }


    /**
     * queries the conversations Database given the SINCH conversation id
     *
     * @param context
     * @param conversationId
     * @return Conversation
     */
    public static Conversation queryConversationById(Context context, String conversationId) {

        Conversation conversation = null;
        if (context != null) {
            // Same flow as queryConversationByMsisdn but keyed on the exact conversationId column.
            final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS,
                    WasabeeContentProvider.CONVERSATIONS_PROJECTION,
                    "conversationId=?", new String[]{conversationId}, "orderTimestamp DESC"
            );
            if (cursor != null) {
                // Keeps the last conversation of the cursor
                cursor.moveToFirst();
                // With DESC ordering, the last row kept is the one with the smallest
                // orderTimestamp; with a unique conversationId there is at most one row, so the
                // order only matters for duplicates.
                for (int x = 0; x < cursor.getCount(); x++) {
                    if (!cursor.isAfterLast()) {
                        conversation = parseConversation(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }
        return conversation;
    }

    /**
     * queries the phone calls Database given the contact msisdn
     *
     * @param context
     * @param contactMsisdn
     * @return ArrayList<PhoneCall>
     */
    public static ArrayList<PhoneCall> queryPhoneCallHistory(Context context, String contactMsisdn) {

        // Unlike the conversation queries, context is not checked for null here; rows come back in
        // ascending orderTimestamp order.
        final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_PHONE_CALLS,
                WasabeeContentProvider.PHONE_CALLS_PROJECTION,
                "calledContactMsisdn=?", new String[]{contactMsisdn}, "orderTimestamp"
        );

        ArrayList<PhoneCall> phoneCalls = new ArrayList<>();
        // A null or empty cursor gives an empty list; callers never get null.
        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {

                // The isAfterLast guard stops parsing if the cursor runs out before getCount
                // iterations, so the list never holds more entries than the cursor has rows.
                for (int x = 0; x < cursor.getCount(); x++) {
                    if (!cursor.isAfterLast()) {
                        PhoneCall phone = parsePhoneCall(cursor);
                        phoneCalls.add(phone);
                        cursor.moveToNext();

                    }
                }
                cursor.close();
            }
        }

        return phoneCalls;
    }


    /**
     * queries the call aggregations given the contact MSISDN
     *
     * @param context
     * @param contactMsisdn
     * @return PhoneCallAggregation
     */
    public static PhoneCallAggregation queryPhoneCallAggregationByMsisdn(Context context, String contactMsisdn) {

        // phoneCallAggregations receives every parsed row in turn and is the value returned; it
        // stays null when context is null or no row matches.
        PhoneCallAggregation phoneCallAggregation = null;
        PhoneCallAggregation phoneCallAggregations = null;

        if (context != null) {
            final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_PHONE_CALL_AGGREGATIONS,
                    WasabeeContentProvider.PHONE_CALL_AGGREGATIONS_PROJECTION,
                    "calledContactMsisdn=?", new String[]{contactMsisdn}, "orderTimestamp DESC"
            );
            if (cursor != null) {
                // Keeps the last aggregation of the cursor
                cursor.moveToFirst();
                for (int x = 0; x < cursor.getCount(); x++) {
                    if (!cursor.isAfterLast()) {
                        phoneCallAggregation = parsePhoneCallAggregation(cursor);

                        // With orderTimestamp sorted descending, the value left after the loop is
                        // the aggregation with the smallest orderTimestamp.
                        phoneCallAggregations = phoneCallAggregation;
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        return phoneCallAggregations;
    }


    /**
     * query method for getting the list of messages given the conversation id
     *
     * @param context
     * @param conversationId
     * @return ArrayList<Message>
     */

    public static ArrayList<Message> queryChatHistory(Context context, final String conversationId) {
        // Messages of one conversation in ascending timestamp order; an empty list when none
        // exist.
        ArrayList<Message> chatHistory = new ArrayList<>();

        // The sort is done by the provider, so callers get rows already ordered by the stored
        // timestamp string.
        final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_MESSAGES,
                WasabeeContentProvider.MESSAGES_PROJECTION,
                "conversationId=?", new String[]{conversationId}, "timestamp");

        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                for (int x = 0; x < cursor.getCount(); x++) {
                    if (!cursor.isAfterLast()) {
                        Message msg = parseMessage(cursor);
                        chatHistory.add(msg);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        return chatHistory;
    }


    /**
     * Query count unread chat messages
     *
     * @param context
     * @param conversationId
     * @return int
     */
    public static int queryCountUnreadMessages(Context context, String conversationId) {
        String[] projection = WasabeeContentProvider.MESSAGES_PROJECTION;
        // Counts messages in the conversation that are both incoming (incoming=1) and still in the
        // PENDING state; outgoing messages never count.
        String select = "conversationId=? " + "AND " +
                "messageState=? " + "AND " + "incoming" + "=1";
        // The state is matched by enum name, so the stored messageState must hold the literal
        // PENDING name for a row to count; for example, three incoming PENDING rows and one
        // incoming READ row give 3.
        String[] selargs = new String[]{conversationId, Message.MessageState.PENDING.name()};
        int counter = 0;

        final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_MESSAGES,
                projection, select, selargs, null);

        if (cursor != null && cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                // counter goes up once per loop pass and the loop runs getCount times, so the
                // result equals the number of matching rows; the cursor moves are not what sets
                // it.
                for (int x = 0; x < cursor.getCount(); x++) {
                    if (!cursor.isAfterLast()) {
                        cursor.moveToNext();
                    }
                    counter++;
                }
                cursor.close();
            }
        }
        return counter;

    }


    /**
     * Queries the Messages table based on the Sinch message id
     *
     * @param context
     * @param sinchId
     * @return Message
     */
    public static Message queryMessageBySinchId(Context context, String sinchId) {
        // Looks up a message by its sinchId column instead of messageId; null when absent.
        Message message = null;

        final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_MESSAGES,
                WasabeeContentProvider.MESSAGES_PROJECTION,
                "sinchId =?", new String[]{sinchId}, null
        );

        // Only the first matching row is parsed, and the cursor is closed whether or not a row was
        // found.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = parseMessage(cursor);
            }
            cursor.close();
        }

        return message;

    }


    /**
     * Queries the content provider according to the message id
     *
     * @param context
     * @param messageId
     * @return boolean - true if a record exists
     */
    public static boolean queryMessageExists(Context context, String messageId) {

        // Existence check only: the full message projection is requested but no column is read,
        // just the row count.
        String[] projection = WasabeeContentProvider.MESSAGES_PROJECTION;
        String selection = "messageId =?";
        String[] selectionArgs = new String[]{messageId};


        final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_MESSAGES,
                projection,
                selection, selectionArgs, null
        );

        // The cursor is closed on both the found and not-found paths; a null cursor falls through
        // to false.
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            } else {
                c.close();
            }
        }
        return false;

    }

    /**
     * Check if a conversation exists in the Conversation Database
     *
     * @param context
     * @param conversationId
     * @return boolean
     */
    public static boolean queryConversationExists(Context context, String conversationId) {

        // Any exception raised while querying is caught and logged, and the method then returns
        // false, so callers see false both for a missing conversation and for a failed query.
        try {
            String[] projection = WasabeeContentProvider.CONVERSATIONS_PROJECTION;
            String selection = "conversationId=?";
            String[] selectionArgs = new String[]{conversationId};


            final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS,
                    projection,
                    selection, selectionArgs, null
            );

            if (c != null) {
                if (c.getCount() > 0) {
                    c.close();
                    return true;

                } else {
                    c.close();
                }
            }


        } catch (Exception e) {
            // e.getMessage() may be null for some exceptions; it is passed to Crashlytics
            // unchanged.
            Crashlytics.log(android.util.Log.ERROR, "Wasabee", e.getMessage());
        }
        return false;
    }


    /**
     * Query- get old chat messages from the given chat line cursor.
     *
     * @param context
     * @param cursor
     * @return ArrayList<Message>
     */
    public static ArrayList<Message> queryOldMessages(Context context, Cursor cursor) {
        // Works on a cursor the caller already opened; rows must use the chat-line column names
        // read by parseOldMessage.
        ArrayList<Message> chatHistory = new ArrayList<>();

        if (cursor != null && cursor.getCount() > 0) {

            // The caller's cursor is moved to its first row, read to the end and closed here when
            // it has rows, so the caller must not use it after this returns.
            if (cursor.moveToFirst()) {
                for (int x = 0; x < cursor.getCount(); x++) {
                    if (!cursor.isAfterLast()) {
                        Message msg = parseOldMessage(context, cursor);
                        chatHistory.add(msg);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        return chatHistory;
    }

    /**
     * Checks whether a call rate record for the given country code and type is in the database
     *
     * @param context
     * @param countryCode
     * @param type        -mobile or landline
     * @return boolean
     */

    public static boolean callRateRecordExists(Context context, String countryCode, String type) {

        // Exact match on both countryCode and type, unlike queryCallRate, which matches suffixes
        // with LIKE.
        String[] projection = WasabeeContentProvider.CALL_RATES_PROJECTION;
        String selection = "countryCode =? AND type=?";
        String[] selectionArgs = new String[]{countryCode, type};


        final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_CALL_RATES,
                projection,
                selection, selectionArgs, null
        );

        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }
            c.close();
        }

        return false;
    }


    /**
     * Checks if the call rates are already fetched and stored in the database
     * returns true if at least one item is present in the database
     * false otherwise
     *
     * @param context
     * @return boolean
     */
    public static boolean areCallRatesFetched(Context context) {

        // No selection is given, so one row of any country or type is enough to return true.
        boolean ratesFetched = false;
        String[] projection = WasabeeContentProvider.CALL_RATES_PROJECTION;

        final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_CALL_RATES,
                projection,
                null, null, null
        );

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                ratesFetched = true;
                cursor.close();
            }
        }

        return ratesFetched;
    }

    /**
     * Method used to query a particular call rate from the database
     * given the country code and type(Mobile/Landline)
     *
     * @param context
     * @param countryCode
     * @param type
     * @return int - rate
     */
    public static int queryCallRate(Context context, String countryCode, String type) {

        String[] projection = WasabeeContentProvider.CALL_RATES_PROJECTION;
        // LIKE with a leading "%" matches by suffix: a countryCode of "44" matches stored values
        // "44", "+44" and "244" alike.
        String selection = "countryCode LIKE ? AND type LIKE ?";

        // Matches values ending with the given country code and type
        String selectionArgs[] = new String[]{"%" + countryCode, "%" + type};

        // When several rows match the suffix patterns, the first row in the provider's default
        // order supplies the rate.
        final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_CALL_RATES,
                projection,
                selection, selectionArgs, null
        );

        // -1 means no matching rate row; getCallRateInfo checks for a negative value to detect
        // this.
        int rate = -1;

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                // The rate is read as an int, so a stored fractional rate would be truncated by
                // the cursor's integer conversion.
                rate = c.getInt(c.getColumnIndexOrThrow("rate"));
                c.close();
            }
        }

        return rate;
    }


    /**
     * Given the contact number(MSISDN), returns an object of type CallRateInfo
     * that consists of complete information rergarding the contact's country,
     * type (Mobile/Landline), call rate and estimated call time.
     *
     * @param context
     * @param contactMsisdn
     * @return CallRateInfo
     * @throws NullPointerException
     */
    public static CallRateInfo getCallRateInfo(Context context, String contactMsisdn) throws NullPointerException {

        // The helper is expected to return a map with String values under "countryCode" and
        // "type"; a null or empty map gives the empty result below.
        HashMap<String, Object> results = WasabeeUtils.getCountryCodeAndTypeFromPhoneNumber(contactMsisdn);

        // Fallback result: canCall false, zero estimatedTime and rate, empty country and type. It
        // is returned when parsing fails, when the type is "Unknown" or when no rate row is found.
        CallRateInfo emptyCallRateInfo = new CallRateInfo();
        emptyCallRateInfo.canCall = false;
        emptyCallRateInfo.estimatedTime = 0;
        emptyCallRateInfo.rate = 0;
        emptyCallRateInfo.country = "";
        emptyCallRateInfo.type = "";

        // Returning early avoids the String casts on a missing map.
        if (results == null || results.size() == 0) {
            return emptyCallRateInfo;
        }

        String countryCode = (String) results.get("countryCode");
        String phoneNumberType = (String) results.get("type");

        // Numbers whose type is "Unknown" skip the rate lookup and fall through to the empty
        // result.
        if (!"Unknown".equals(phoneNumberType)) {
            int callRate = WasabeeQueries.queryCallRate(context, countryCode, phoneNumberType);
            if (callRate >= 0) {
                // The user's credit balance from preferences is the numerator for both canCall and
                // estimatedTime.
                int credits = PreferencesManager.getInstance(context).getUserCredits();

                /** Check if the user can call someone given his credits **/
                boolean canCall = ((credits / callRate) >= 1);

                // canCall above uses integer division: 250 credits at rate 30 gives 250 / 30 = 8,
                // so canCall is true; 20 credits at rate 30 gives 0, so canCall is false.
                CallRateInfo callRateInfo = new CallRateInfo();
                callRateInfo.canCall = canCall;
                // Same integer quotient as canCall, so estimatedTime is 8 in the 250 / 30 example
                // and 0 whenever credits are below the rate.
                callRateInfo.estimatedTime = credits / callRate;
                callRateInfo.rate = callRate;
                callRateInfo.country = countryCode;
                callRateInfo.type = phoneNumberType;
                return callRateInfo;

            }
        }

        return emptyCallRateInfo;
    }


    /**
     * Creates a Contact object from a cursor and returns it
     *
     * @param cursor
     * @return contact
     */

    public static Contact parseContact(Cursor cursor) {

        // Reads the current row only. getColumnIndexOrThrow throws IllegalArgumentException if any
        // named column is missing, so the contacts projection must include every column listed
        // here.
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
        String type = cursor.getString(cursor.getColumnIndexOrThrow("contactType"));
        String customName = cursor.getString(cursor.getColumnIndexOrThrow("customName"));
        String photoUri = cursor.getString(cursor.getColumnIndexOrThrow("photoUri"));
        String contacturi = cursor.getString(cursor.getColumnIndexOrThrow("contactLookupKey"));
        String msisdn = cursor.getString(cursor.getColumnIndexOrThrow("msisdn"));
        String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow("contactNumber"));

        boolean isWasabeeUser;
        // Only the stored value 1 means true; 0 or any other integer gives false.
        int isWasabeeUserInt = cursor.getInt(cursor.getColumnIndexOrThrow("isWasabeeUser"));
        if (isWasabeeUserInt == 1) {
            isWasabeeUser = true;
        } else {
            isWasabeeUser = false;
        }

        int smsCost = cursor.getInt(cursor.getColumnIndexOrThrow("smsCost"));
        String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("lastUpdate"));
        // Both contact_id and _id are set on the object after construction because the constructor
        // takes neither.
        long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
        boolean typingStatus = false;

        int typingStatusInt = cursor.getInt(cursor.getColumnIndexOrThrow("typingStatus"));
        if (typingStatusInt == 1) {
            typingStatus = true;
        } else {
            typingStatus = false;
        }


        // The argument order must match the Contact constructor: name, type, customName, photoUri,
        // lookup key, msisdn, number, flag, smsCost, lastUpdate, typingStatus.
        Contact c = new Contact(name, type, customName, photoUri, contacturi, msisdn,
                contactNumber, isWasabeeUser, smsCost, lastUpdate, typingStatus);
        c.id = id;
        c.contactId = contactId;
        return c;
    }

    /**
     * Get all needed values from the cursor and parse them into a Conversation object
     *
     * @param cursor
     * @return Conversation
     */
    public static Conversation parseConversation(Cursor cursor) {

        // The members column is not split: the whole stored string becomes a single list element,
        // so a value such as "[123, 456]" would give a one-element list.
        ArrayList<String> conversationMembers = new ArrayList<>();

        String conversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversationId"));
        String conversationMembersString = cursor.getString(cursor.getColumnIndexOrThrow("conversationMembers"));
        // The string is added as it is stored, brackets included if present, unlike the
        // bracket-stripping comparison in queryConversationByMsisdn.
        conversationMembers.add(conversationMembersString);
        String conversationMembersName = cursor.getString(cursor.getColumnIndexOrThrow("conversationMembersName"));
        // The conversation's latest-update value comes from orderTimestamp, the same column the
        // conversation queries sort on.
        String latestUpdate = cursor.getString(cursor.getColumnIndexOrThrow("orderTimestamp"));

        Conversation conversation = new Conversation(conversationId, conversationMembers, conversationMembersName, latestUpdate);

        return conversation;
    }

    /**
     * Get all needed values from the cursor and parse them into a PhoneCall object
     *
     * @param cursor
     * @return PhoneCall
     */
    public static PhoneCall parsePhoneCall(Cursor cursor) {

        // Fields are copied one by one onto a PhoneCall made with the no-argument constructor;
        // orderTimestamp becomes timestamp.
        String phoneCallId = cursor.getString(cursor.getColumnIndexOrThrow("phoneCallId"));
        String phoneCallAggregationId = cursor.getString(cursor.getColumnIndexOrThrow("phoneCallAggregationId"));
        String contactMsisdn = cursor.getString(cursor.getColumnIndexOrThrow("calledContactMsisdn"));
        String contactName = cursor.getString(cursor.getColumnIndexOrThrow("calledContactName"));
        String latestUpdate = cursor.getString(cursor.getColumnIndexOrThrow("orderTimestamp"));
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow("callDuration"));
        // callIncoming equal to 1 means an incoming call; any other value means outgoing.
        boolean incoming = (cursor.getInt(cursor.getColumnIndexOrThrow("callIncoming")) == 1);

        PhoneCall phoneCall = new PhoneCall();

        phoneCall.id = phoneCallId;
        phoneCall.phoneCallAggregationId = phoneCallAggregationId;
        phoneCall.contactMsisdn = contactMsisdn;
        phoneCall.contactName = contactName;
        phoneCall.timestamp = latestUpdate;
        phoneCall.duration = duration;
        phoneCall.incoming = incoming;

        return phoneCall;
    }


    /**
     * Get all needed values from the cursor and parse them into a PhoneCallAggregation object
     *
     * @param cursor
     * @return PhoneCallAggregation
     */
    public static PhoneCallAggregation parsePhoneCallAggregation(Cursor cursor) {

        // The aggregation's id is read from the conversationId column of the aggregation row, so
        // PHONE_CALL_AGGREGATIONS_PROJECTION must contain that column.
        String phoneCallAggregationId = cursor.getString(cursor.getColumnIndexOrThrow("conversationId"));
        String contactMsisdn = cursor.getString(cursor.getColumnIndexOrThrow("calledContactMsisdn"));
        String contactName = cursor.getString(cursor.getColumnIndexOrThrow("calledContactName"));
        String orderTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("orderTimestamp"));

        PhoneCallAggregation phoneCallAggregation = new PhoneCallAggregation();

        phoneCallAggregation.id = phoneCallAggregationId;
        phoneCallAggregation.contactMsisdn = contactMsisdn;
        phoneCallAggregation.contactName = contactName;
        phoneCallAggregation.latestUpdate = orderTimestamp;

        return phoneCallAggregation;
    }

    /**
     * Get all needed values from the cursor and parse them into a Message object
     *
     * @param cursor
     * @return Object-Message
     */
    public static Message parseMessage(Cursor cursor) {

        // Reads 12 columns from the current row; the recipients column goes into recipientMsisdn
        // as one unsplit string.
        String text = cursor.getString(cursor.getColumnIndexOrThrow("messageBody"));
        String senderMsisdn = cursor.getString(cursor.getColumnIndexOrThrow("senderMsisdn"));

        // Stored as a single string even for several recipients; no parsing happens here.
        String recipientMsisdn = cursor.getString(cursor.getColumnIndexOrThrow("recipients"));
        String type = cursor.getString(cursor.getColumnIndexOrThrow("messageType"));
        String id = cursor.getString(cursor.getColumnIndexOrThrow("messageId"));
        String timeStamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
        String messageStatus = cursor.getString(cursor.getColumnIndexOrThrow("messageState"));
        boolean incoming = (cursor.getInt(cursor.getColumnIndexOrThrow("incoming")) == 1);
        String conversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversationId"));
        String mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("mediaMessageUrl"));
        String mediaUrlPreview = cursor.getString(cursor.getColumnIndexOrThrow("mediaMessageUrlPreview"));
        String localPathUri = cursor.getString(cursor.getColumnIndexOrThrow("mediaMessageLocalPathUri"));

        // Argument order must match the Message constructor, which takes incoming first and the
        // three media fields last.
        Message msg = new Message(incoming, senderMsisdn, recipientMsisdn, type, text, id, conversationId, timeStamp, messageStatus, mediaUrl, mediaUrlPreview, localPathUri);
        return msg;
    }


    /**
     * Get all needed values from the cursor and parse them into a Message object
     *
     * @param context
     * @param cursor
     * @return Object-Message
     */
    public static Message parseOldMessage(Context context, Cursor cursor) {

        // Maps a row using the chat-line column names onto the same Message type that parseMessage
        // builds, converting the type string and the four status flags.
        String text = cursor.getString(cursor.getColumnIndexOrThrow("chatline"));
        String senderContactNumber = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
        String recipientPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("chatLineRecipient"));
        String type = cursor.getString(cursor.getColumnIndexOrThrow("chatLineType"));
        String id = cursor.getString(cursor.getColumnIndexOrThrow("chatLineId"));
        String timeStamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
        boolean read = (cursor.getInt(cursor.getColumnIndexOrThrow("chatLineRead")) == 1);
        boolean delivered = (cursor.getInt(cursor.getColumnIndexOrThrow("chatLineDelivered")) == 1);
        boolean failed = (cursor.getInt(cursor.getColumnIndexOrThrow("chatLineFailedToDeliver")) == 1);
        boolean sent = (cursor.getInt(cursor.getColumnIndexOrThrow("chatLineSent")) == 1);


        // Local labels compared against chatLineType; they are not shared with other code in this
        // class.
        String CHAT_MESSAGE_TYPE_CHAT = "chat";
        String CHAT_MESSAGE_TYPE_SMS = "sms";
        String CHAT_MESSAGE_TYPE_DELIVERY_NOTICE = "ack";
        String CHAT_MESSAGE_READ = "messageRead";
        String CHAT_MESSAGE_TYPE_ANONYMOUS = "anonymous";

        String messageType = "";

        // Comparisons ignore case. "sms" and "anonymous" both map to SMS. Any other value leaves
        // messageType as "", and a null chatLineType throws NullPointerException here.
        if (type.equalsIgnoreCase(CHAT_MESSAGE_TYPE_CHAT)) {
            messageType = Message.Type.CHAT.name();
        } else if (type.equalsIgnoreCase(CHAT_MESSAGE_TYPE_SMS) ||
                type.equalsIgnoreCase(CHAT_MESSAGE_TYPE_ANONYMOUS)) {
            messageType = Message.Type.SMS.name();
        } else if (type.equalsIgnoreCase(CHAT_MESSAGE_TYPE_DELIVERY_NOTICE)) {
            messageType = Message.Type.DELIVERY.name();
        } else if (type.equalsIgnoreCase(CHAT_MESSAGE_READ)) {
            messageType = Message.Type.READ_NOTICE.name();
        }

        // Stays "" when none of the four flags is set.
        String messageStatus = "";
        // The first true flag in the order sent, delivered, read, failed wins; a row flagged both
        // sent and read becomes SENT.
        if (sent) {
            messageStatus = Message.MessageState.SENT.name();
        } else if (delivered) {
            messageStatus = Message.MessageState.DELIVERED.name();
        } else if (read) {
            messageStatus = Message.MessageState.READ.name();
        } else if (failed) {
            messageStatus = Message.MessageState.FAILED.name();
        }

        // Built with the no-argument constructor, so fields not set below, such as conversationId
        // and the media fields, keep their defaults.
        Message msg = new Message();
        msg.text = text;
        msg.id = id;
        msg.timestamp = timeStamp;
        // Both stored numbers go through validatePhoneNumber before use, so the recipient
        // comparison below uses the validated form.
        msg.senderMsisdn = WasabeeUtils.validatePhoneNumber(context, senderContactNumber);
        msg.recipientMsisdn = WasabeeUtils.validatePhoneNumber(context, recipientPhoneNumber);
        msg.messageStatus = messageStatus;
        msg.type = messageType;

        // The user's own msisdn comes from preferences, not from the row.
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        String userMsisdn = preferencesManager.getUserMsisdn();
        // A message counts as incoming only when the validated recipient equals the stored user
        // msisdn exactly as a string.
        boolean incoming = msg.recipientMsisdn.equals(userMsisdn);
        msg.incoming = incoming;

        return msg;
    }

    /**
     * Checks the CLICKED_OFFERS table to verify wheter a user has or not already
     * clicked a specific offer
     *
     * @param context
     * @param clickedOfferId
     * @return boolean
     */
    public static boolean clickedOfferExists(Context context, String clickedOfferId) {

        // Matches the appId column against the given id; the clickDate sort does not matter
        // because only the count is checked.
        try {
            final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_CLICKED_OFFERS,
                    WasabeeContentProvider.CLICKED_OFFERS_PROJECTIOIN,
                    "appId=?", new String[]{clickedOfferId},
                    "clickDate");

            // A null cursor falls through to the final return false, the same result as no match.
            if (c != null) {
                if (c.getCount() > 0) {

                    c.close();
                    return true;

                } else {

                    c.close();
                    return false;
                }
            }

        } catch (Exception e) {
            // Errors are logged to Crashlytics and printed, then reported as false, like an offer
            // that was never clicked.
            Crashlytics.log(android.util.Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * Gets an offer from the CLICKED_OFFERS table given the app id(PACKAGE NAME)
     *
     * @param context
     * @param packageName
     * @return ClickedOfferDetails
     */
    public static ClickedOfferDetails getOffer(Context context, String packageName) {

        // Same appId lookup as clickedOfferExists, but this method reads the row's details.
        final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_CLICKED_OFFERS,
                WasabeeContentProvider.CLICKED_OFFERS_PROJECTIOIN,
                "appId=?", new String[]{packageName},
                "clickDate");

        // Stays null when the cursor is null or empty.
        ClickedOfferDetails details = null;
        // Rows are sorted ascending by clickDate, so with several clicks for one package the first
        // row, with the smallest clickDate, is the one returned.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            String packageID = c.getString(c.getColumnIndexOrThrow("appId"));
            String clickID = c.getString(c.getColumnIndexOrThrow("clickedId"));
            String referrer = c.getString(c.getColumnIndexOrThrow("referrer"));
            String date = c.getString(c.getColumnIndexOrThrow("clickDate"));
            String deviceID = c.getString(c.getColumnIndexOrThrow("deviceId"));

            details = new ClickedOfferDetails();
            details.setmAppid(packageID);
            details.setmClickid(clickID);
            details.setmReferrer(referrer);
            details.setmClickdate(date);
            details.setmDeviceid(deviceID);
            c.close();
        }
        return details;
    }


    /**
     * Checks the Blocked users table to see if the msisdn has been blocked by the user
     *
     * @param context
     * @param msisdn
     * @return boolean
     */
    public static boolean isBlockedMsisdn(Context context, String msisdn) {

        try {

            // Exact match on blockedMsisdn, so the number must be in the same format as the stored
            // one to be found.
            final Cursor c = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_BLOCKED_USERS,
                    WasabeeContentProvider.BLOCKED_USERS_PROJECTION,
                    "blockedMsisdn=?", new String[]{msisdn}, null);

            if (c != null) {
                if (c.getCount() > 0) {

                    c.close();
                    return true;

                } else {

                    c.close();
                    return false;
                }
            }

        } catch (Exception e) {
            // A failed query is logged and reported as false, the same result as a number that is
            // not in the blocked table.
            Crashlytics.log(android.util.Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * Gets a list of imageStorageUris given a list of imageContentUris
     *
     * @param context
     * @param imageContentUris
     * @return ArrayList<String> ofStorageUris
     */
    public static ArrayList<String> getImagesStorageUris(Context context, ArrayList<String> imageContentUris) {

        // The output has one entry per input, in the same order.
        ArrayList<String> imageStorageUris = new ArrayList<>();

        for (String s : imageContentUris) {

            // An input that cannot be resolved gives an empty Uri, whose toString is "", so the
            // list keeps its length with "" entries.
            imageStorageUris.add(uriToFullImage(context, s).toString());
        }
        return imageStorageUris;
    }


    /**
     * Gets a list of image content MediaStore Uris, given a conversation id
     * from  MEDIA_PROVIDER_URI
     *
     * @param context
     * @param conversationId
     * @return ArrayList<String> - list of image Uris
     */
    public static ArrayList<String> getImagesContentUris(Context context, String conversationId) {

        // Collects the mediaUri values of this conversation's media chat-line rows; empty list
        // when the cursor is null or empty.
        ArrayList<String> c = new ArrayList<>();

        String[] projection = WasabeeContentProvider.MEDIA_CHATLINE_PROJECTION;
        String selection = "conversationId =?";
        String[] selectionArgs = new String[]{conversationId};

        // Ordering is done by the provider using the sort clause passed here.
        final Cursor cursor = context.getContentResolver().query(WasabeeContentProvider.CONTENT_URI_MEDIA_CHATLINES, projection, selection, selectionArgs, "timesatmp ASC");
        // moveToFirst returns false for an empty cursor, so no rows are read in that case.
        if (cursor != null && cursor.moveToFirst()) {

            for (int i = 0; i < cursor.getCount(); i++) {
                // The column index is looked up again for each row; its value does not change
                // between rows.
                int columnIndex = cursor.getColumnIndexOrThrow("mediaUri");
                String imagePath = cursor.getString(columnIndex);
                c.add(imagePath);

                cursor.moveToNext();
            }
            cursor.close();
        }
        return c;
    }


    /**
     * @param context
     * @param imageContentUri This is a the uri returned by MediaStore.
     *                        It looks something like this content://media/external/images/media/49326
     * @return the file path of the image in the MediaStore, parsed as a Uri
     * (an empty Uri if it can't be found)
     */
    public static Uri uriToFullImage(Context context, String imageContentUri) {
        // The empty path is the result for every failure case: it is parsed into an empty Uri
        // instead of returning null.
        String filePath = "";
        String uriLastSegment = Uri.parse(imageContentUri).getLastPathSegment();

        if (uriLastSegment != null) {

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Looks only in the external images table, so an id from another MediaStore volume or
            // table will not be found.
            Cursor imagesCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, MediaStore.Images.Media._ID + "=?", new String[]{uriLastSegment}, null);
            // Only the first row's DATA path is used, and the cursor is closed before returning.
            if (imagesCursor != null && imagesCursor.moveToFirst()) {
                int columnIndex = imagesCursor.getColumnIndex(filePathColumn[0]);
                filePath = imagesCursor.getString(columnIndex);
                imagesCursor.close();
                return Uri.parse(filePath);

            } else {
                // The not-found path also closes a non-null cursor before returning the empty Uri.
                if (imagesCursor != null) {
                    imagesCursor.close();
                }
                return Uri.parse(filePath);
            }
        }
        // Reached when the uri has no path segment, for example a bare scheme string.
        return Uri.parse(filePath);
    }


    /**
     * Parses the description from MEDIA_PROVIDER_URI
     * given the storage uri as a param
     *
     * @param context
     * @param localUri
     * @return JSONArray
     */

    public static JSONArray parseDescriptionJsonArray(Context context, String localUri) {
        // Queries the given uri directly and wraps the first row's description in an array of at
        // most one element; that element may be null if the column is null.
        String description;
        JSONArray jsonArray = new JSONArray();

        // The uri is queried as given, so it must point to a provider that exposes a description
        // column, or getColumnIndexOrThrow throws below.
        android.net.Uri uri = android.net.Uri.parse(localUri);

        String selection = null;
        String selectionArgs[] = null;
        // Only the description column is requested, and there is no selection, so every row of the
        // uri is a candidate but only the first is read.
        String[] projection = {"description"};
        // perform query
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

        // moveToFirst fails on an empty cursor, which, like a null cursor, leads to the null
        // return.
        if (cursor != null && cursor.moveToFirst()) {

            int columnIndex = cursor.getColumnIndexOrThrow("description");
            description = cursor.getString(columnIndex);
            jsonArray.put(description);
            cursor.close();
        } else {
            // Callers get null, not an empty array, when no row was found, so they must handle
            // null separately from an empty result.
            return null;
        }
        return jsonArray;
    }
}

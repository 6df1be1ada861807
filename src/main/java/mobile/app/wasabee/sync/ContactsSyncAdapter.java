package mobile.app.wasabee.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.ContactsQuery;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.UI.activity.SettingsActivity;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.util.PreferencesManager;
import mobile.app.wasabee.util.WasabeeUtils;

/**
 * Copies the phone's contacts that have numbers into the app's contacts table, asks the backend
 * which of them use the app and marks those.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "ContactsSyncAdapter";
    /** The key of the numbers in the match request and its answer. */
    private static final String USERS = "users";

    public ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        Context context = getContext();
        PreferencesManager preferences = PreferencesManager.getInstance(context);
        preferences.setSyncContactsRunning(true);
        boolean succeeded = false;
        try {
            Set<String> msisdns = copyPhoneContacts(context);
            if (!msisdns.isEmpty()) {
                markAppUsers(context, msisdns);
            }
            succeeded = true;
        } catch (Exception e) {
            Log.e(TAG, "Contacts sync failed", e);
            syncResult.stats.numIoExceptions++;
        }
        preferences.setContactsSyncResult(succeeded, DateFormat.getDateTimeInstance().format(new Date()));
        preferences.setSyncContactsRunning(false);
        context.sendBroadcast(new Intent(SettingsActivity.SYNCED_FINISHED));
    }

    /** Writes or updates each phone contact with a number; returns their numbers as stored. */
    private static Set<String> copyPhoneContacts(Context context) {
        Set<String> msisdns = new LinkedHashSet<String>();
        Cursor cursor = context.getContentResolver().query(ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION,
                ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);
        if (cursor == null) {
            return msisdns;
        }
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));
                if (number == null || number.trim().isEmpty()) {
                    continue;
                }
                Contact contact = new Contact();
                contact.contactId = cursor.getLong(cursor.getColumnIndexOrThrow(Phone._ID));
                contact.lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(Phone.LOOKUP_KEY));
                contact.name = cursor.getString(cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME_PRIMARY));
                contact.photoUri = cursor.getString(cursor.getColumnIndexOrThrow(Phone.PHOTO_THUMBNAIL_URI));
                contact.contactNumber = number;
                contact.msisdn = WasabeeUtils.validatePhoneNumber(context, number);
                Contact stored = WasabeeQueries.queryContact(context, contact.msisdn);
                if (stored == null) {
                    WasabeeDatabaseOperations.insertWasabeeContact(context, contact);
                } else {
                    contact.isWasabeeUser = stored.isWasabeeUser;
                    WasabeeDatabaseOperations.updateWasabeeContact(context, contact);
                }
                msisdns.add(contact.msisdn);
            }
        } finally {
            cursor.close();
        }
        return msisdns;
    }

    /** Sends the numbers to the backend and marks the ones it answers as app users. */
    private static void markAppUsers(Context context, Set<String> msisdns) throws Exception {
        JSONObject users = new JSONObject();
        users.put(USERS, new JSONArray(msisdns));
        RequestFuture<JSONObject> answer = RequestFuture.newFuture();
        JsonRequestManager.getInstance(context).createMatchUsersRequest(answer, answer, users);
        JSONArray appUsers = answer.get(30, TimeUnit.SECONDS).getJSONArray(USERS);
        for (int i = 0; i < appUsers.length(); i++) {
            Bundle values = new Bundle();
            values.putBoolean("isWasabeeUser", true);
            WasabeeDatabaseOperations.updateWasabeeContact(context, values, appUsers.getString(i));
        }
    }
}

package mobile.app.wasabee.util.migration;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import mobile.app.wasabee.DB.contentprovider.WasabeeContentProvider;
import mobile.app.wasabee.DB.query.ContactsQuery;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Message;

import org.apache.commons.lang3.StringUtils;

public class DBMigrationUtils {
    private static final String FILENAME = "DBMessageHistory.txt";

    /* Writes the message history as JSON to the app's external files directory */
    public static boolean createExternalStoragePrivateFile(Context context, ArrayList<Message> messageHistory) {

        boolean status = false;
        File file = new File(context.getExternalFilesDir(null), FILENAME);
        if (isExternalStorageWritable()) {
            try {
                OutputStream os = new FileOutputStream(file);
                MessageJsonWriter writer = new MessageJsonWriter();
                writer.writeJsonStream(os, messageHistory);
                status = true;
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                Log.w("ExternalStorage", "Error writing " + file, e);
            }
        } else {
            Log.v("ExternalStorage", " not available");
        }
        return status;
    }

    public static ArrayList<Message> readExternalStoragePrivateFile(Context context) {

        ArrayList<Message> responseMessages = null;
        File file = new File(context.getExternalFilesDir(null), FILENAME);
        if (isExternalStorageWritable() && hasExternalStoragePrivateFile(context)) {
            try {
                InputStream is = new FileInputStream(file);
                MessageJsonReader reader = new MessageJsonReader();
                responseMessages = reader.readJsonStream(is);
                is.close();
            } catch (FileNotFoundException e) {
                Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.v("ExternalStorage", " not available");
        }
        return responseMessages;
    }

    public static void deleteExternalStoragePrivateFile(Context context) {
        if (isExternalStorageWritable()) {
            final File file = new File(context.getExternalFilesDir(null), FILENAME);
            if (file != null) {
                file.delete();
            }
        }
    }

    public static boolean hasExternalStoragePrivateFile(Context context) {
        File file = new File(context.getExternalFilesDir(null), FILENAME);
        if (file != null) {
            return file.exists();
        } else {
            return false;
        }
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean handleMessageHistoryMigration(Context context, ArrayList<Message> messageHistory) {

        boolean result = false;
        HashMap<String, String> msisdnConversationIdsMap = new HashMap<>();
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
        ArrayList<ContentProviderOperation> contentProviderUpdateOperations = new ArrayList<>();

        if (messageHistory != null && messageHistory.size() > 0) {
            for (Message message : messageHistory) {

                boolean isNewConversation = false;
                try {
                    String msisdn;
                    if (message.incoming) {
                        msisdn = message.senderMsisdn;
                    } else {
                        msisdn = message.recipientMsisdn;
                    }
                    // Without a known contact name, only numeric msisdns are migrated
                    // and the msisdn itself is used as the name
                    if (msisdn != null) {
                        Contact contact = WasabeeQueries.queryContact(context, msisdn);
                        String name;
                        if (contact == null || contact.name == null) {
                            if (StringUtils.isNumeric(msisdn)) {
                                name = msisdn;
                            } else continue;
                        } else {
                            name = contact.name;
                        }

                        if (!msisdnConversationIdsMap.containsKey(msisdn)) {
                            isNewConversation = true;
                            message.conversationId = UUID.randomUUID().toString();
                            msisdnConversationIdsMap.put(msisdn, message.conversationId);
                        } else {
                            message.conversationId = msisdnConversationIdsMap.get(msisdn);
                        }

                        /** Add message to DB */
                        ContentValues messageValues = new ContentValues();
                        messageValues.put("conversationId", message.conversationId);
                        messageValues.put("messageId", message.id);
                        messageValues.put("senderMsisdn", message.senderMsisdn);
                        messageValues.put("messageBody", message.text);
                        messageValues.put("recipients", message.recipientMsisdn);
                        messageValues.put("messageType", message.type);
                        messageValues.put("messageState", Message.MessageState.READ.name());
                        messageValues.put("timestamp", message.timestamp);
                        messageValues.put("incoming", message.incoming);
                        contentProviderOperations.add(
                                ContentProviderOperation.newInsert(WasabeeContentProvider.CONTENT_URI_MESSAGES).withValues(messageValues).build());

                        messageValues.clear();
                        // Query the contact by msisdn; the result is not used
                        Cursor contactCursor = context.getContentResolver().query(
                                ContactsQuery.CONTENT_URI,
                                ContactsQuery.PROJECTION,
                                "data1=?",
                                new String[]{msisdn},
                                ContactsQuery.SORT_ORDER);

                        contactCursor.close();

                        /* CREATE CONVERSATION ENTRY IN DB.
                            Otherwise update the conversation's order timestamp */
                        if (isNewConversation) {
                            if (!message.conversationId.isEmpty()) {
                                messageValues.put("conversationId", message.conversationId);
                                messageValues.put("conversationMembers", msisdn);
                                messageValues.put("conversationMembersName", name);
                                messageValues.put("orderTimestamp", message.timestamp);
                                contentProviderOperations.add(
                                        ContentProviderOperation.newInsert(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS).withValues(messageValues).build());
                            }

                        } else {
                            messageValues.put("orderTimestamp", message.timestamp);
                            contentProviderUpdateOperations.add(
                                    ContentProviderOperation.newUpdate(WasabeeContentProvider.CONTENT_URI_CONVERSATIONS)
                                            .withSelection("conversationId=?", new String[]{message.conversationId})
                                            .withValues(messageValues).build());
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                }
            }
        }

        try {
            context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", contentProviderOperations);
            context.getContentResolver().applyBatch("mobile.app.wasabee.DB.contentprovider", contentProviderUpdateOperations);
            result = true;
        } catch (RemoteException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        return result;
    }
}

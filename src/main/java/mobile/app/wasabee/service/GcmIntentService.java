package mobile.app.wasabee.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.DB.query.WasabeeQueries;
import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.ChatActivity;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.data.Conversation;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.server.JsonRequestManager;
import mobile.app.wasabee.server.RequestConstants;
import mobile.app.wasabee.util.DateTimeUtils;
import mobile.app.wasabee.util.PreferencesManager;
import priberix.gcm.GcmBroadcastReceiver;

/**
 * Handles one push message: the envelope of another user's message, of a delivery or read notice,
 * or of a typing notice.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";
    private static final String CHANNEL_ID = "messages";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            handle(new JSONObject(intent.getStringExtra("payload")));
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable push message", e);
        } finally {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handle(JSONObject envelope) throws JSONException {
        final Message message = new Message();
        message.id = envelope.getString("id");
        message.type = envelope.getString("type");
        message.senderMsisdn = envelope.getString("sender");
        message.recipientMsisdn = envelope.optString("recipient");
        message.timestamp = envelope.optString("sentOn", DateTimeUtils.getJavaScriptFriendlyDateString());
        message.url = envelope.optString(RequestConstants.URL);
        message.previewUrl = envelope.optString("preview_url");
        message.text = message.isMedia() ? "" : new String(Base64.decode(envelope.optString("message"), Base64.DEFAULT), UTF_8);
        message.incoming = true;
        if (WasabeeQueries.isBlockedMsisdn(this, message.senderMsisdn)) {
            return;
        }
        if (message.isDelivery() || message.isReadNotice()) {
            Message sent = WasabeeQueries.queryMessage(this, message.id);
            // A delivery notice that comes after the read notice leaves the message read.
            if (sent != null && !(message.isDelivery() && sent.isRead())) {
                WasabeeDatabaseOperations.updateWasabeeMessageStatus(this, sent,
                        message.isDelivery() ? Message.MessageState.DELIVERED : Message.MessageState.READ);
            }
            return;
        }
        if (message.isTyping()) {
            WasabeeDatabaseOperations.updateWasabeeContactTypingStatus(this, message.senderMsisdn, "typing".equals(message.text));
            sendBroadcast(new Intent("typingStatusNotification"));
            return;
        }
        Contact contact = WasabeeQueries.queryContact(this, message.senderMsisdn);
        if (contact == null) {
            // Every conversation has a row in the contacts table: the number, which a later sync names.
            contact = new Contact();
            contact.msisdn = message.senderMsisdn;
            contact.contactNumber = message.senderMsisdn;
            contact.isWasabeeUser = true;
            WasabeeDatabaseOperations.insertWasabeeContact(this, contact);
        }
        String name = contact.name != null ? contact.name : message.senderMsisdn;
        Conversation conversation = WasabeeQueries.queryConversationByMsisdn(this, message.senderMsisdn);
        if (conversation == null) {
            conversation = Conversation.createConversation(message.senderMsisdn, name);
            WasabeeDatabaseOperations.insertConversationToDB(this, conversation.id,
                    conversation.conversationMembers.toString(), name);
        }
        message.conversationId = conversation.id;
        message.messageStatus = Message.MessageState.PENDING.name();
        WasabeeDatabaseOperations.insertWasabeeMessageToDB(this, message, conversation.id);
        if (message.isMedia()) {
            download(message);
        }

        Message delivery = message.copy();
        delivery.type = Message.Type.DELIVERY.name();
        sendBroadcast(new Intent(WasabeeService.SEND_MESSAGE).putExtra(WasabeeService.OUTGOING_MESSAGE, delivery));

        PreferencesManager preferences = PreferencesManager.getInstance(this);
        if (preferences.isNotificationEnabled() && !message.senderMsisdn.equals(preferences.getActiveChatUser())) {
            notify(message, contact, conversation, name);
        }
    }

    /** Fetches the image of a media message and keeps it in the media store, where the picture viewer reads it. */
    private void download(final Message message) {
        JsonRequestManager.getInstance(this).createGetImageRequest(new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap image) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, message.id + ".png");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                Uri uri;
                try {
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    OutputStream out = getContentResolver().openOutputStream(uri);
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Image not stored", e);
                    return;
                }
                WasabeeDatabaseOperations.updateWasabeeMediaMessageWithURI(GcmIntentService.this, message.id, uri.toString());
                WasabeeDatabaseOperations.updateWasabeeMessageStatus(GcmIntentService.this, message, Message.MessageState.RECEIVED);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Image not downloaded: " + error);
            }
        }, PreferencesManager.getInstance(this).getUserMsisdn(), Uri.parse(message.url).getLastPathSegment());
    }

    private void notify(Message message, Contact contact, Conversation conversation, String name) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        contact.name = name;
        Intent chat = new Intent(this, ChatActivity.class).putExtra("contactMsisdn", contact)
                .putExtra("conversationId", conversation);
        manager.notify(conversation.id.hashCode(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sms_msg_list)
                .setContentTitle(name)
                .setContentText(message.isMedia() ? getString(R.string.notification_picture) : message.text)
                .setContentIntent(PendingIntent.getActivity(this, conversation.id.hashCode(), chat,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}

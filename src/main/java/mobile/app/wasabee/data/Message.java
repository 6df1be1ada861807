/*
 * Models a single chat item together with its sender, recipient, conversation, timestamp and
 * status; the item can be a chat text, SMS, media, location, contact card, or a delivery, typing
 * or read notice. The same data moves between three forms: a Parcel, a JSONObject and the plain
 * fields. Each writer and reader pair uses the same keys or the same order, so a round trip keeps
 * every field. Type and status are stored as enum constant names, and the is-methods compare
 * against those names.
 */
package mobile.app.wasabee.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable{

    public enum MessageState {
        PENDING, SENT, DELIVERED, READ, FAILED, DOWNLOADED, RECEIVED;
    }

    public enum Type {
        CHAT, SMS, MEDIA, INVITATION, SMS_ANONYMOUS, DELIVERY, TYPING, READ_NOTICE, LOCATION, VCARD;
    }

    public boolean incoming;

    public String id;

    public String text;

    public String conversationId;

    public String recipientMsisdn;

    public String senderMsisdn;

    public String type;

    public String timestamp;

    public String messageStatus;

    /**
     * Media fields start as empty strings rather than null, so they stay non-null when the
     * nine-argument or JSON constructor leaves them unset.
     */
    public String url = "";

    public String previewUrl = "";

    public String localPathUri = "";

    public Message() {

    }

    public Message(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * The id is required: getString throws when it is missing, the exception is logged, and every
     * other field keeps its initial value, either null or the empty string. Optional keys fall
     * back to the field's current value, so an absent url stays "" while an absent text stays
     * null. The preview URL is read from the key preview_url, which matches toJson.
     */
    public Message(JSONObject jsonMessage) {
        try {
            this.id = jsonMessage.getString("id");
            this.text = jsonMessage.optString("text", this.text);
            this.incoming = jsonMessage.optBoolean("incoming", this.incoming);
            this.senderMsisdn = jsonMessage.optString("senderMsisdn", this.senderMsisdn);
            this.type = jsonMessage.optString("type", this.type);
            this.recipientMsisdn = jsonMessage.optString("recipientMsisdn", this.recipientMsisdn);
            this.timestamp = jsonMessage.optString("timestamp", this.timestamp);
            this.messageStatus = jsonMessage.optString("messageStatus", this.messageStatus);
            this.conversationId = jsonMessage.optString("conversationId", this.conversationId);
            this.url = jsonMessage.optString("url", this.url);
            this.previewUrl = jsonMessage.optString("preview_url", this.previewUrl);
            this.localPathUri = jsonMessage.optString("localPathUri", this.localPathUri);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Leaves url, previewUrl and localPathUri as empty strings.
     */
    public Message(boolean incoming, String senderId, String recipientId,
                   String type, String message, String id, String conversationId,
                   String rawDate, String messageStatus) {
        this.incoming = incoming;
        this.senderMsisdn = senderId;
        this.recipientMsisdn = recipientId;
        this.type = type;
        this.text = message;
        this.id = id;
        this.conversationId = conversationId;
        this.timestamp = rawDate;
        this.messageStatus = messageStatus;
    }

    public Message(boolean incoming, String senderId, String recipientId,
                   String type, String message, String id, String conversationId,
                   String rawDate, String messageStatus, String mediaUrl, String previewUrl, String mediaPathUri) {
        this.incoming = incoming;
        this.senderMsisdn = senderId;
        this.recipientMsisdn = recipientId;
        this.type = type;
        this.text = message;
        this.id = id;
        this.conversationId = conversationId;
        this.timestamp = rawDate;
        this.messageStatus = messageStatus;
        this.url = mediaUrl;
        this.previewUrl = previewUrl;
        this.localPathUri = mediaPathUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The incoming flag goes first as a byte of 1 or 0, then the eleven strings follow in the
     * order readFromParcel reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (incoming ? 1 : 0));
        dest.writeString(this.id);
        dest.writeString(this.conversationId);
        dest.writeString(this.recipientMsisdn);
        dest.writeString(this.senderMsisdn);
        dest.writeString(this.text);
        dest.writeString(this.type);
        dest.writeString(this.timestamp);
        dest.writeString(this.messageStatus);
        dest.writeString(this.url);
        dest.writeString(this.previewUrl);
        dest.writeString(this.localPathUri);
    }

    public void readFromParcel(Parcel source) {
        this.incoming = source.readByte() != 0;
        this.id = source.readString();
        this.conversationId = source.readString();
        this.recipientMsisdn = source.readString();
        this.senderMsisdn = source.readString();
        this.text = source.readString();
        this.type = source.readString();
        this.timestamp = source.readString();
        this.messageStatus = source.readString();
        this.url = source.readString();
        this.previewUrl = source.readString();
        this.localPathUri = source.readString();
    }

    public final static Parcelable.Creator<Message> CREATOR = new Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }

    };

    /** A copy of the message with all its fields. */
    public Message copy() {
        // Writes this message into a pooled Parcel and reads it back into a new object. Rewinding
        // to position 0 is needed because writing leaves the position at the end, and recycle
        // returns the parcel to the pool afterwards.
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Message copy = new Message(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Uses the same keys as the JSON constructor, including preview_url, so a message rebuilt from
     * this object gets the same field values. A JSONException is logged and the partly filled
     * object is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put("id", this.id);
            jsonMessage.put("text", this.text);
            jsonMessage.put("incoming", this.incoming);
            jsonMessage.put("senderMsisdn", this.senderMsisdn);
            jsonMessage.put("type", this.type);
            jsonMessage.put("recipientMsisdn", this.recipientMsisdn);
            jsonMessage.put("timestamp", this.timestamp);
            jsonMessage.put("messageStatus", this.messageStatus);
            jsonMessage.put("url", this.url);
            jsonMessage.put("preview_url", this.previewUrl);
            jsonMessage.put("localPathUri", this.localPathUri);
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }
        return jsonMessage;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    /**
     * Each type check compares against an enum constant name, so CHAT matches the string CHAT;
     * type must be non-null before calling.
     */
    public boolean isChat() {
        return this.type.equals(Type.CHAT.name());
    }

    public boolean isSMS() {
        return this.type.equals(Type.SMS.name());
    }

    public boolean isLocation() {
        return this.type.equals(Type.LOCATION.name());
    }

    public boolean isVCard() {
        return this.type.equals(Type.VCARD.name());
    }

    public boolean isMedia() {
        return this.type.equals(Type.MEDIA.name());
    }

    public boolean isInvitation() {
        return this.type.equals(Type.INVITATION.name());
    }

    public boolean isSmsAnonymous() {
        return this.type.equals(Type.SMS_ANONYMOUS.name());
    }

    public boolean isDelivery() {
        return this.type.equals(Type.DELIVERY.name());
    }

    public boolean isTyping() {
        return this.type.equals(Type.TYPING.name());
    }

    public boolean isReadNotice() {
        return this.type.equals(Type.READ_NOTICE.name());
    }

    /**
     * Status checks work the same way on messageStatus, which must be non-null; a message whose
     * status is READ returns true here and false from isSent or isDelivered.
     */
    public boolean isRead() {
        return this.messageStatus.equals(MessageState.READ.name());
    }

    public boolean isFailed() {
        return this.messageStatus.equals(MessageState.FAILED.name());
    }

    public boolean isDelivered() {
        return this.messageStatus.equals(MessageState.DELIVERED.name());
    }

    public boolean isSent() {
        return this.messageStatus.equals(MessageState.SENT.name());
    }

    public boolean isPending() {
        return this.messageStatus.equals(MessageState.PENDING.name());
    }

    public boolean isDownloaded() {
        return this.messageStatus.equals(MessageState.DOWNLOADED.name());
    }

    public boolean isReceived() {
        return this.messageStatus.equals(MessageState.RECEIVED.name());
    }

    /**
     * Stores the constant name READ, so isRead returns true afterwards.
     */
    public void setRead() {
        this.messageStatus = MessageState.READ.name();
    }

}

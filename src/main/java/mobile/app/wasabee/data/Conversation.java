/*
 * Represents a chat conversation by its id, member numbers, a display name for the members and the
 * time of its last update, and can be passed through a Parcel. createConversation builds a new
 * one-member conversation with a random id and the current time. The Parcel methods write and read
 * the four fields in the same order.
 */
package mobile.app.wasabee.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.UUID;

import mobile.app.wasabee.util.DateTimeUtils;

public class Conversation implements Parcelable {

    public String id;

    /**
     * Raw list; createConversation and the typed constructor fill it with msisdn strings.
     */
    public ArrayList conversationMembers;

    public String conversationMembersName;

    public String latestUpdate;

    public Conversation() {

    }

    public Conversation(String id, ArrayList<String> conversationMembers, String conversationMembersName, String latestUpdate) {
        this.id = id;
        this.conversationMembers = conversationMembers;
        this.latestUpdate = latestUpdate;
        this.conversationMembersName = conversationMembersName;
    }

    /**
     * Uses a random UUID string as the id, a list holding only contactMsisdn as the members,
     * contactName as the members' name, and DateTimeUtils' date string as latestUpdate.
     */
    public static Conversation createConversation(String contactMsisdn, String contactName) {
        String id = UUID.randomUUID().toString();
        ArrayList<String> conversationMembers = new ArrayList<String>();
        conversationMembers.add(contactMsisdn);
        String latestUpdate = DateTimeUtils.getJavaScriptFriendlyDateString();
        return new Conversation(id, conversationMembers, contactName, latestUpdate);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeList(this.conversationMembers);
        dest.writeString(this.conversationMembersName);
        dest.writeString(this.latestUpdate);
    }

    public final static Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }
        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public Conversation(Parcel source) {
        this.readFromParcel(source);
    }

    public void readFromParcel(Parcel source) {
        this.id = source.readString();
        // A null class loader means the default one, which is enough for the string members this
        // list holds.
        this.conversationMembers = source.readArrayList(null);
        this.conversationMembersName = source.readString();
        this.latestUpdate = source.readString();
    }

}

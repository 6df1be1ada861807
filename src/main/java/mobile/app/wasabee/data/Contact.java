/*
 * Describes an address-book or app contact, including its display names, phone numbers, lookup
 * key, photo, whether it uses the app, message cost and typing state. It can be sent through a
 * Parcel, and readFromParcel reads the fields in the same order that writeToParcel writes them.
 * Two contacts are judged equal by comparing whichever identifying fields both have set.
 */
package mobile.app.wasabee.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Contact implements Parcelable {

    public static enum Type {LANDLINE, MOBILE}

    public boolean isNativeContact;

    public String type;

    public String customName;

    public int id;

    public long contactId;

    public String rawContactId;

    public String photoUri;

    public boolean isWasabeeUser;

    public String name;

    public String msisdn;

    public String contactNumber;

    public String lookupKey;

    public int smsCost;

    public String lastUpdate;

    public boolean isTyping;

    public Contact() {

    }

    /**
     * Compares name, lookupKey, msisdn and contactNumber in that order, each only when it is set
     * on both sides. Each comparison overwrites the result, so the last field both share decides.
     * For example, contacts with the same name but a different msisdn are not equal, while
     * contacts with different names and an equal contactNumber are equal. When no field is set on
     * both, or the argument is not a Contact, the result is false.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof Contact) {
            Contact contact = (Contact) object;
            try {
                if (contact.name != null && this.name != null) {
                    result = contact.name.equals(this.name);
                }
                if (contact.lookupKey != null && this.lookupKey != null) {
                    result = contact.lookupKey.equals(this.lookupKey);
                }

                if (contact.msisdn != null && this.msisdn != null) {
                    result = contact.msisdn.equals(this.msisdn);
                }

                if (contact.contactNumber != null && this.contactNumber != null) {
                    result = contact.contactNumber.equals(this.contactNumber);
                }
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Leaves id, contactId, rawContactId and isNativeContact at their defaults; only the parcel
     * constructor fills them.
     */
    public Contact(String name, String type, String customName, String photoUri, String lookupKey, String msisdn, String contactNumber, boolean isWasabeeUser, int smsCost, String lastUpdate, boolean isTyping) {
        this.name = name;
        this.type = type;
        this.customName = customName;
        this.photoUri = photoUri;
        this.lookupKey = lookupKey;
        this.msisdn = msisdn;
        this.contactNumber = contactNumber;
        this.isWasabeeUser = isWasabeeUser;
        this.smsCost = smsCost;
        this.lastUpdate = lastUpdate;
        this.isTyping = isTyping;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean goes out as one byte, 1 or 0, and the fifteen values are written in a fixed
     * order that readFromParcel repeats exactly. A new field has to go at the same position in
     * both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeLong(this.contactId);
        dest.writeString(this.rawContactId);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.customName);
        dest.writeString(this.photoUri);
        dest.writeString(this.lookupKey);
        dest.writeString(this.msisdn);
        dest.writeString(this.contactNumber);
        dest.writeByte((byte) (isWasabeeUser ? 1 : 0));
        dest.writeByte((byte) (isNativeContact ? 1 : 0));
        dest.writeInt(this.smsCost);
        dest.writeString(this.lastUpdate);
        dest.writeByte((byte) (isTyping ? 1 : 0));
    }

    public final static Parcelable.Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }

    };

    public Contact(Parcel source) {
        this.readFromParcel(source);
    }

    /**
     * Any nonzero byte reads back as true for each of the three flags.
     */
    public void readFromParcel(Parcel source) {
        this.id = source.readInt();
        this.contactId = source.readLong();
        this.rawContactId = source.readString();
        this.name = source.readString();
        this.type = source.readString();
        this.customName = source.readString();
        this.photoUri = source.readString();
        this.lookupKey = source.readString();
        this.msisdn = source.readString();
        this.contactNumber = source.readString();
        this.isWasabeeUser = source.readByte() != 0;
        this.isNativeContact = source.readByte() != 0;
        this.smsCost = source.readInt();
        this.lastUpdate = source.readString();
        this.isTyping = source.readByte() != 0;
    }

}

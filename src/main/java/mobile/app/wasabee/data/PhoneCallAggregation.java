/*
 * Summarises calls with one contact, holding an id, the contact's number and name, the last update
 * time and whether the call was incoming, and can be passed through a Parcel.
 */
package mobile.app.wasabee.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneCallAggregation implements Parcelable{

    public boolean incoming;

    public String id;

    public String contactMsisdn;

    public String contactName;

    public String latestUpdate;

    public PhoneCallAggregation() {

    }

    /**
     * Leaves incoming false; callers set the public field when needed.
     */
    public PhoneCallAggregation(String id, String contactMsisdn, String contactName, String latestUpdate) {
        this.id = id;
        this.contactMsisdn = contactMsisdn;
        this.latestUpdate = latestUpdate;
        this.contactName = contactName;
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Writes the four strings, then incoming as a byte of 1 or 0; readFromParcel reads in the same
     * order, and a mismatch would shift every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.contactMsisdn);
        dest.writeString(this.contactName);
        dest.writeString(this.latestUpdate);
        dest.writeByte(this.incoming ? (byte) 1 : (byte) 0);
    }

    public final static Creator<PhoneCallAggregation> CREATOR = new Creator<PhoneCallAggregation>() {
        @Override
        public PhoneCallAggregation createFromParcel(Parcel source) {
            return new PhoneCallAggregation(source);
        }

        @Override
        public PhoneCallAggregation[] newArray(int size) {
            return new PhoneCallAggregation[size];
        }
    };

    public PhoneCallAggregation(Parcel source) {
        this.readFromParcel(source);
    }

    /**
     * Any nonzero final byte reads back as incoming true.
     */
    public void readFromParcel(Parcel source) {
        this.id = source.readString();
        this.contactMsisdn = source.readString();
        this.contactName = source.readString();
        this.latestUpdate = source.readString();
        this.incoming = source.readByte() != 0;
    }

}

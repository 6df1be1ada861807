/*
 * Carries a call's rate, estimated duration, line type, country and whether the balance allows the
 * call, and can be passed between Android components as a Parcelable.
 */
package mobile.app.wasabee.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallRateInfo implements Parcelable {

    // Call line type
    public static enum LINE_TYPE {
        FIXED, MOBILE
    }

    // Call rate
    public int rate;

    // Estimated time or call
    public int estimatedTime;

    // Fixed line or mobile line
    public String type;

    // Country name
    public String country;

    // Account balance enought for call
    public boolean canCall;

    public CallRateInfo() {

    }

    /**
     * Fields are filled only by readFromParcel, so the parcel must have been written by
     * writeToParcel.
     */
    public CallRateInfo(Parcel parcel) {
        super();
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes country, type, rate, estimatedTime, then canCall as a byte of 1 or 0; readFromParcel
     * must read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(type);
        dest.writeInt(rate);
        dest.writeInt(estimatedTime);
        dest.writeByte((byte) (canCall ? 1 : 0));
    }

    public final static Parcelable.Creator<CallRateInfo> CREATOR = new Creator<CallRateInfo>() {

        @Override
        public CallRateInfo createFromParcel(Parcel source) {
            return new CallRateInfo(source);
        }

        @Override
        public CallRateInfo[] newArray(int size) {
            return new CallRateInfo[size];
        }

    };

    /**
     * Mirrors writeToParcel's order; any nonzero byte reads back as canCall true.
     */
    public void readFromParcel(Parcel source) {
        country = source.readString();
        type = source.readString();
        rate = source.readInt();
        estimatedTime = source.readInt();
        canCall = source.readByte() != 0;
    }
}

// Stand-in for the push-box ad SDK's banner (an ad SDK is not rebuilt).
package mobile.app.wasabee;

import android.os.Parcel;
import android.os.Parcelable;

public class BannerAd implements Parcelable {

    public static final Parcelable.Creator CREATOR = new BannerAdCreator();

    String url;

    BannerAd(Parcel parcel) {
        url = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }
}

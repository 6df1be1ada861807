/*
 * Parcelable creator that rebuilds BannerAd objects from a Parcel and allocates BannerAd arrays.
 * The untyped createFromParcel and newArray delegate to the typed helpers readBannerAd and
 * newBannerAdArray.
 */
package mobile.app.wasabee;

import android.os.Parcel;
import android.os.Parcelable;

final class BannerAdCreator implements Parcelable.Creator {

	public BannerAd readBannerAd(Parcel p) {
		return new BannerAd(p);
	}

	public BannerAd[] newBannerAdArray(int size) {
		return new BannerAd[size];
	}

	@Override
	public Object createFromParcel(Parcel p) {
		return readBannerAd(p);
	}

	@Override
	public Object[] newArray(int size) {
		return newBannerAdArray(size);
	}
}

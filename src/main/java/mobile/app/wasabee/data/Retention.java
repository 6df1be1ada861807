/*
 * Tracks an offer's retention rewards, holding its click, package and other ids, title,
 * availability time, the per-day reward list and a logo drawable that is set after construction.
 */
package mobile.app.wasabee.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Retention {

    public String mClickId, mWeltatroId, mPkgId, mTitle;
    public long mAvailableat;
    public ArrayList<RetentionDay> mRetentionDays;
    public Drawable mLogoImage;

    public Retention(){}

    /**
     * Leaves the ids other than pkgId, the availability time and the logo unset, as null or 0.
     */
    public Retention(String pkgId, String title, ArrayList<RetentionDay> retention){
        this.mPkgId = pkgId;
        this.mTitle = title;
        this.mRetentionDays = retention;
    }

    public long getmAvailableat() {
        return mAvailableat;
    }

    public String getmPkgId() {
        return mPkgId;
    }

    public String getmClickId() {
        return mClickId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public String getmWeltatroId() {
        return mWeltatroId;
    }

    /**
     * Returns the day list itself, not a copy.
     */
    public ArrayList<RetentionDay> getmReward() {
        return mRetentionDays;
    }

    public void setmLogoImage(Drawable mLogoImage) {
        this.mLogoImage = mLogoImage;
    }

    public Drawable getmLogoImage() {
        return this.mLogoImage;
    }
}

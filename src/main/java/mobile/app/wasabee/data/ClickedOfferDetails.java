/*
 * Holds one recorded offer click, with its click id, app id, referrer, device id and click date
 * all kept as strings, plus a separately assigned column id. The five-argument constructor sets
 * the click data but not the column id, which stays 0 until setColumnId is called.
 */
package mobile.app.wasabee.data;

public class ClickedOfferDetails {
    private String mClickid, mAppid, mReferrer, mDeviceid, mClickdate;
    private int mColumnId;

    public ClickedOfferDetails(){}

    public ClickedOfferDetails(String clickId, String appId, String referrer, String deviceId, String clickDate){
        this.mClickid = clickId;
        this.mAppid = appId;
        this.mReferrer = referrer;
        this.mDeviceid = deviceId;
        this.mClickdate = clickDate;
    }

    /**
     * Set apart from the constructor, so an object built from click data has column id 0 until
     * this runs.
     */
    public void setColumnId(int id){
        this.mColumnId = id;
    }

    public int getColumnId() {
        return mColumnId;
    }

    public void setmClickid(String clickid) {
        this.mClickid = clickid;
    }

    public String getClickId() {
        return mClickid;
    }

    public void setmAppid(String offerid) {
        this.mAppid = offerid;
    }

    public String getAppid() {
        return mAppid;
    }

    public void setmReferrer(String referrer) {
        this.mReferrer = referrer;
    }

    public String getReferrer() {
        return mReferrer;
    }

    public void setmDeviceid(String deviceid) {
        this.mDeviceid = deviceid;
    }

    public String getDeviceid() {
        return mDeviceid;
    }

    public void setmClickdate(String clickdate) {
        this.mClickdate = clickdate;
    }

    public String getClickdate() {
        return mClickdate;
    }
}

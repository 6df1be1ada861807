package mobile.app.wasabee.util.usageStats;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStatsLollipop {
    private String mPackageId = "";
    private long mIntervalStart = -1;
    private long mIntervalStop = -1;
    private long mAppFirstTimestamp = -1;
    private long mAppLastTimestamp = -1;

    private long mLastUsed = -1;
    private long mTotalTimeInForeground = -1;

    public String getPackageId() {
        return mPackageId;
    }

    public void setPackageId(String mPackageId) {
        this.mPackageId = mPackageId;
    }

    public long getIntervalStart() {
        return mIntervalStart;
    }

    public void setIntervalStart(long mIntervalStart) {
        this.mIntervalStart = mIntervalStart;
    }

    public long getIntervalStop() {
        return mIntervalStop;
    }

    public void setIntervalStop(long mIntervalStop) {
        this.mIntervalStop = mIntervalStop;
    }

    public long getAppFirstTimestamp() {
        return mAppFirstTimestamp;
    }

    public void setAppFirstTimestamp(long mAppFirstTimestamp) {
        this.mAppFirstTimestamp = mAppFirstTimestamp;
    }

    public long getAppLastTimestamp() {
        return mAppLastTimestamp;
    }

    public void setAppLastTimestamp(long mAppLastTimestamp) {
        this.mAppLastTimestamp = mAppLastTimestamp;
    }

    public long getLastUsed() {
        return mLastUsed;
    }

    public void setLastUsed(long mLastUsed) {
        this.mLastUsed = mLastUsed;
    }

    public long getTotalTimeInForeground() {
        return mTotalTimeInForeground;
    }

    public void setTotalTimeInForeground(long mTotalTimeInForeground) {
        this.mTotalTimeInForeground = mTotalTimeInForeground;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("package_id", mPackageId);
            jsonObject.put("interval_start", mIntervalStart);
            jsonObject.put("interval_stop", mIntervalStop);
            jsonObject.put("app_first_timestamp", mAppFirstTimestamp);
            jsonObject.put("app_last_timestamp", mAppLastTimestamp);
            jsonObject.put("last_used_at", mLastUsed);
            jsonObject.put("total_time_in_foreground", mTotalTimeInForeground);
        } catch (JSONException je) {
            je.printStackTrace();
            throw je;
        }
        return jsonObject;
    }
}

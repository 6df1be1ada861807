package mobile.app.wasabee.util.usageStats;

import org.json.JSONException;
import org.json.JSONObject;

public class InstalledPackageInfo {
    private long mFirstInstallTime;
    private String mPackageName;

    public long getFirstInstallTime() {
        return mFirstInstallTime;
    }

    public void setFirstInstallTime(long mFirstInstallTime) {
        this.mFirstInstallTime = mFirstInstallTime;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(this.mPackageName, this.mFirstInstallTime);
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return jsonObject;
    }
}

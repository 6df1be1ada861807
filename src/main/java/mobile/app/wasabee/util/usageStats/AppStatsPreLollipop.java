package mobile.app.wasabee.util.usageStats;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStatsPreLollipop {
    private String mPackageId = "";
    private int mId;
    private int mPersistentId;
    private String mDescription;
    private int mAffiliatedTaskId;

    public String getPackageId() {
        return mPackageId;
    }

    public void setPackageId(String mPackageId) {
        this.mPackageId = mPackageId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public int getPersistentId() {
        return mPersistentId;
    }

    public void setPersistentId(int mPersistentId) {
        this.mPersistentId = mPersistentId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public int getAffiliatedTaskId() {
        return mAffiliatedTaskId;
    }

    public void setAffiliatedTaskId(int mAffiliatedTaskId) {
        this.mAffiliatedTaskId = mAffiliatedTaskId;
    }


    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("package_id", mPackageId);

            jsonObject.put("id", mId);

            jsonObject.put("persistent_id", mPersistentId);

            jsonObject.put("description", mDescription);

            jsonObject.put("affiliated_task_id", mAffiliatedTaskId);


        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return jsonObject;
    }
}

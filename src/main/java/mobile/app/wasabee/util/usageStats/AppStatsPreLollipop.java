package mobile.app.wasabee.util.usageStats;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStatsPreLollipop {
    private String mPackageId = "";
    private int mId;
    private int mPersistentId;
    private String mDescripton;
    private int mAffileatedTaskId;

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

    public String getDescripton() {
        return mDescripton;
    }

    public void setDescripton(String mDescripton) {
        this.mDescripton = mDescripton;
    }

    public int getAffileatedTaskId() {
        return mAffileatedTaskId;
    }

    public void setAffileatedTaskId(int mAffileatedTaskId) {
        this.mAffileatedTaskId = mAffileatedTaskId;
    }


    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("package_id", mPackageId);

            jsonObject.put("id", mId);

            jsonObject.put("persistent_id", mPersistentId);

            jsonObject.put("description", mDescripton);

            jsonObject.put("affiliated_task_id", mAffileatedTaskId);


        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return jsonObject;
    }
}

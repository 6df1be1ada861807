/*
 * Plain record of a blocked user, holding the row id, user id and number, set through the
 * constructor or the public fields; only the number has a setter.
 */
package mobile.app.wasabee.data;

public class BlockedUsers {

    public int mColumnId;
    public String mUserId;
    public String mMsisdn;

    public BlockedUsers(){

    }

    public BlockedUsers(int id, String userId, String msisdn) {
        mColumnId = id;
        mUserId = userId;
        mMsisdn = msisdn;
    }

    public int getmColumnId() {
        return mColumnId;
    }

    public String getmMsisdn() {
        return mMsisdn;
    }

    public void setmMsisdn(String mMsisdn) {
        this.mMsisdn = mMsisdn;
    }

    public String getmUserId() {
        return mUserId;
    }

}

/*
 * Holds a daily reward's credits, when it becomes available and whether it was consumed.
 */
package mobile.app.wasabee.data;

public class DailyReward {

    public static final int AVAILABLE_TIMESTAMP_NOT_SET = -1;

    public boolean mConsumed;
    public long mAvailableAt;
    public String mCredits;

    public DailyReward() {

    }
}

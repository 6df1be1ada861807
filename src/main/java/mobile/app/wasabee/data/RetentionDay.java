/*
 * One retention reward day, holding its number, credits, date and consumed flag.
 */
package mobile.app.wasabee.data;

public class RetentionDay {

    public int mDay;
    public String mCredits, mDate;
    public boolean mConsumed;

    public RetentionDay(){}
}

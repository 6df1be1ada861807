package mobile.app.wasabee.data;

/**
 * One call of the phone-calls table, under its aggregation.
 */
public class PhoneCall {

    public String id;
    public String phoneCallAggregationId;
    public String contactMsisdn;
    public String contactName;
    public String timestamp;
    public long duration;
    public boolean incoming;

    public PhoneCall() {
    }
}

/*
 * Describes one top-up offer, holding its id, country code, carrier, value and currency, credits,
 * name, type, recipient id type and account id.
 */
package mobile.app.wasabee.data;

public class TopUpOffer {

    public String id;

    public String countryCode;

    public String carrier;

    public String value;

    public int credits;

    public String currency;

    public String name;

    public String type;

    public String recipientIdType;

    public String accountId;

    public TopUpOffer() {

    }

}

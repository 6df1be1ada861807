/*
 * Holds one transaction record in mutable fields, filled through one of its constructors or field
 * by field through setters. Type and status are kept as plain strings, and the nested enums only
 * supply the exact names those strings are compared with. Each is... check calls equals on the
 * stored string against one constant's name(), so the field must be set first and only the exact,
 * case-sensitive spelling matches. mColumnId is set only through its setter and reads 0 until
 * then.
 */
package mobile.app.wasabee.data;

public class Transaction {

    /**
     * No constructor sets it, so it stays 0 until setColumnId is called.
     */
    private int mColumnId;
    private String mTransactionId;
    /**
     * Text compared with Type constant names; for example "PSTN" makes isCall return true.
     */
    private String mType;
    /**
     * Text compared with Status constant names; a lower-case "pending" matches none of the three
     * status checks.
     */
    private String mTransactionStatus;
    private String mTimestamp;
    private int mCredits;
    private String mOfferName;
    private String mRecipient;
    private String mValue;
    private String mCurrency;
    private String mCarrier;
    private String mCountryCode;

    /**
     * Each type check below compares mType with exactly one of these names via name().
     */
    public enum Type {
        TOP,
        ADW,
        ADW_TREE,
        ADW_RETENTION,
        VIDEO,
        VUNGLE,
        PSTN,
        MIG,
        SMS,
        GPL,
        REG,
        INV,
        REF,
        VOIP,
        FB,
        FBINV,
        FBREF,
        FBSHARE,
        REMIT,
        DAILY,
        TREE
    }

    /**
     * Names are matched character for character, so a successful record must store "SUCCESSFULL"
     * spelled exactly as here.
     */
    public enum Status {
        PENDING,
        SUCCESSFULL,
        FAILED
    }

    /**
     * Leaves every field null or 0; set status and type before calling any is... check.
     */
    public Transaction() {
    }

    /**
     * Timestamp, transaction id, offer name, value, currency, carrier and country code stay null.
     */
    public Transaction(String type, String transactionStatus, int credits, String recipient) {
        this.mType = type;
        this.mTransactionStatus = transactionStatus;
        this.mCredits = credits;
        this.mRecipient = recipient;
    }

    /**
     * Sets no recipient or offer name, so those getters return null.
     */
    public Transaction(String type, String transactionStatus, String timestamp, String transactionId, int credits) {
        this.mType = type;
        this.mTransactionStatus = transactionStatus;
        this.mTimestamp = timestamp;
        this.mTransactionId = transactionId;
        this.mCredits = credits;
    }

    /**
     * Same as the five-argument form plus offer name; recipient stays null.
     */
    public Transaction(String type, String transactionStatus, String timestamp, String transactionId, String offerName,
                       int credits) {
        this.mType = type;
        this.mTransactionStatus = transactionStatus;
        this.mTimestamp = timestamp;
        this.mTransactionId = transactionId;
        this.mOfferName = offerName;
        this.mCredits = credits;
    }

    /**
     * Value comes before recipient and credits comes last; every other argument is a String, so a
     * swapped pair still compiles.
     */
    public Transaction(String type, String transactionStatus, String timestamp, String transactionId,
                       String value, String recipient, String currency, String carrier, String countryCode, int credits) {
        this.mType = type;
        this.mCredits = credits;
        this.mTransactionStatus = transactionStatus;
        this.mTimestamp = timestamp;
        this.mTransactionId = transactionId;
        this.mRecipient = recipient;
        this.mValue = value;
        this.mCurrency = currency;
        this.mCarrier = carrier;
        this.mCountryCode = countryCode;
    }

    public void setColumnId(int columnId) {
        this.mColumnId = columnId;
    }

    public int getColumnId() {
        return mColumnId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getTransactionStatus() {
        return mTransactionStatus;
    }

    /**
     * Calls equals on the field itself, so it throws NullPointerException when no status has been
     * set.
     */
    public boolean isTransactionPending() {
        return mTransactionStatus.equals(Status.PENDING.name());
    }

    /**
     * True only for the stored text "SUCCESSFULL"; "SUCCESSFUL" with one L returns false.
     */
    public boolean isTransactionSuccessfull() {
        return mTransactionStatus.equals(Status.SUCCESSFULL.name());
    }

    public boolean isTransactionFailed() {
        return mTransactionStatus.equals(Status.FAILED.name());
    }

    public String getValue() {
        return mValue;
    }

    public String getOfferName() {
        return mOfferName;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getType() {
        return mType;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public int getCredits() {
        return mCredits;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setTransactionStatus(String status) {
        this.mTransactionStatus = status;
    }

    public void setTimestamp(String timestamp) {
        this.mTimestamp = timestamp;
    }

    public void setCredits(int credits) {
        this.mCredits = credits;
    }

    public void setOfferName(String offerName) {
        this.mOfferName = offerName;
    }

    public void setRecipient(String recipient) {
        this.mRecipient = recipient;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public void setCarrier(String carrier) {
        this.mCarrier = carrier;
    }

    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    /**
     * Like every type check below, throws NullPointerException if mType is null; true only for
     * "PSTN".
     */
    public boolean isCall() {
        return mType.equals(Type.PSTN.name());
    }

    public boolean isMigration() {
        return mType.equals(Type.MIG.name());
    }

    public boolean isSms() {
        return mType.equals(Type.SMS.name());
    }

    public boolean isGooglePlayPurchase() {
        return mType.equals(Type.GPL.name());
    }

    public boolean isRegistration() {
        return mType.equals(Type.REG.name());
    }

    public boolean isInvitation() {
        return mType.equals(Type.INV.name());
    }

    public boolean isRefund() {
        return mType.equals(Type.REF.name());
    }

    public boolean isVoip() {
        return mType.equals(Type.VOIP.name());
    }

    public boolean isFacebookShare() {
        return mType.equals(Type.FBSHARE.name());
    }

    /**
     * True for FB alone; FBINV, FBREF and FBSHARE have their own checks and give false here.
     */
    public boolean isFacebookLike() {
        return mType.equals(Type.FB.name());
    }

    public boolean isFacebookInvitation() {
        return mType.equals(Type.FBINV.name());
    }

    public boolean isFacebookReferrer() {
        return mType.equals(Type.FBREF.name());
    }

    public boolean isRemittance() {
        return mType.equals(Type.REMIT.name());
    }

    /**
     * Matches TREE only; ADW_TREE is covered by isAdwallTree instead.
     */
    public boolean isTreeReferrer() {
        return mType.equals(Type.TREE.name());
    }

    public boolean isVideo() {
        return mType.equals(Type.VIDEO.name());
    }

    public boolean isTopup() {
        return mType.equals(Type.TOP.name());
    }

    /**
     * Exact match, so ADW_TREE and ADW_RETENTION records return false here.
     */
    public boolean isAdWall() {
        return mType.equals(Type.ADW.name());
    }

    public boolean isDailyRewards() {
        return mType.equals(Type.DAILY.name());
    }

    /**
     * Tied to ADW_RETENTION, not to any constant named for loyalty.
     */
    public boolean isLoyaltyRewards() {
        return mType.equals(Type.ADW_RETENTION.name());
    }

    public boolean isAdwallTree() {
        return mType.equals(Type.ADW_TREE.name());
    }
}

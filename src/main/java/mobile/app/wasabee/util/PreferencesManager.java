package mobile.app.wasabee.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import mobile.app.wasabee.UI.base.BaseListFragment;

/**
 * The app's stored settings and state: one SharedPreferences key per value, whatever names its
 * setter and getter carry.
 */
public class PreferencesManager {

    private static final String PREFERENCES_NAME = "wasabee_preferences";

    private static final String AUTH_TOKEN = "authToken";
    private static final String USER_REGISTERED = "userRegistered";
    private static final String FORCE_USER_REGISTRATION = "forceUserRegistration";
    private static final String REGISTRATION_FLASHCALL_FAILED = "registrationFlashcallFailed";
    private static final String REGISTRATION_SMS_FAILED = "registrationSmsFailed";
    private static final String REGISTRATION_CODE_VALIDATION_PENDING = "registrationCodeValidationPending";
    private static final String SPLASH_SCREEN_PASSED = "splashScreenPassed";
    private static final String SIM_CARD_ENABLED = "simCardEnabled";
    private static final String USER_MSISDN = "userMsisdn";
    private static final String USER_COUNTRY_CODE = "userCountryCode";
    private static final String USER_INTERNATIONAL_CALLING_CODE = "userInternationalCallingCode";
    private static final String USER_DEVICE_ID = "userDeviceId";
    private static final String USER_NAME = "userName";
    private static final String USER_PHOTO_URI = "userPhotoUri";
    private static final String USER_PROFILE_ID = "userProfileId";
    private static final String USER_CREDITS = "userCredits";
    private static final String APP_VERSION = "appVersion";
    private static final String CAMPAIGN_REFERRER = "campaignReferrer";
    private static final String CPA_REFERRER = "cpaReferrer";
    private static final String INSTALL_REFERRER = "installReferrer";
    private static final String RSASSID = "rsassid";
    private static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";
    private static final String MOBILE_DATA_ENABLED = "mobileDataEnabled";
    private static final String FREE_CREDITS_BADGE_ENABLED = "freeCreditsBadgeEnabled";
    private static final String DAILY_REWARDS_NOTIFICATION_ENABLED = "dailyRewardsNotificationEnabled";
    private static final String DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN = "dailyRewardsNotificationTimesShown";
    private static final String DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP = "dailyRewardsNotificationLastTimestamp";
    private static final String DAILY_REWARD = "dailyReward";
    private static final String FIRST_CONTACTS_SYNC_COMPLETED = "firstContactsSyncCompleted";
    private static final String SYNC_CONTACTS_RUNNING = "syncContactsRunning";
    private static final String SYNC_CONTACTS_SUCCEEDED = "syncContactsSucceeded";
    private static final String LAST_CONTACTS_SYNCED = "lastContactsSynced";
    private static final String SYNC_CONTACTS_MANUALLY = "syncContactsManually";
    private static final String CONTACT_INVITATION_PENDING = "contactInvitationPending";
    private static final String CALLS_DRAWER_ITEM_PRESSED = "callsDrawerItemPressed";
    private static final String FIRST_TIME_DRAWER_REMITTANCE_ITEM = "firstTimeDrawerRemittanceItem";
    private static final String ACTIVE_CHAT_USER = "activeChatUser";
    private static final String UNREAD_MESSAGES_IN_NOTIFICATION = "unreadMessagesInNotification";
    private static final String GCM_REGISTRATION_PENDING = "gcmRegistrationPending";
    private static final String ONGOING_NATIVE_CALL = "onGoingNativeCall";
    private static final String SINCH_CALL_IN_PROGRESS = "sinchCallInProgress";
    private static final String SINCH_RUNNING = "sinchRunning";
    private static final String APP_USAGE_ENABLING_FAILED = "appUsageEnablingFailed";
    private static final String MULTILEVEL_LEVEL_PEOPLE = "multilevelLevel%dPeople";
    private static final String MULTILEVEL_LEVEL_CREDITS = "multilevelLevel%dCredits";
    private static final String NEXT_FB_SHARE_TIME_AVAILABLE = "nextFbShareTimeAvailable";
    private static final String SHOULD_MIGRATE_MESSAGE_HISTORY = "shouldMigrateMessageHistory";
    private static final String OLD_MESSAGES_JSON = "oldMessagesJson";

    private static PreferencesManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferencesManager(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferencesManager getInstance(Context context) {
        // A new application (as each test run makes) gets its own instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PreferencesManager(context);
        }
        return sInstance;
    }

    private void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    private void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    private void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    // Auth and registration state

    public void setAuthToken(String token) {
        putString(AUTH_TOKEN, token);
    }

    public String getAuthToken() {
        return mPreferences.getString(AUTH_TOKEN, null);
    }

    public void setUserRegistered(boolean registered) {
        putBoolean(USER_REGISTERED, registered);
    }

    public boolean isUserRegistered() {
        return mPreferences.getBoolean(USER_REGISTERED, false);
    }

    public void setForceUserRegistration(boolean force) {
        putBoolean(FORCE_USER_REGISTRATION, force);
    }

    public boolean shouldForceRegistration() {
        return mPreferences.getBoolean(FORCE_USER_REGISTRATION, false);
    }

    public void setRegistrationFlashcallFailed(boolean failed) {
        putBoolean(REGISTRATION_FLASHCALL_FAILED, failed);
    }

    public boolean didRegistrationFlashcallFail() {
        return mPreferences.getBoolean(REGISTRATION_FLASHCALL_FAILED, false);
    }

    public void setRegistrationSmsFailed(boolean failed) {
        putBoolean(REGISTRATION_SMS_FAILED, failed);
    }

    public boolean didRegistrationSmsFail() {
        return mPreferences.getBoolean(REGISTRATION_SMS_FAILED, false);
    }

    public void setRegistrationCodeValidationPending(boolean pending) {
        putBoolean(REGISTRATION_CODE_VALIDATION_PENDING, pending);
    }

    public boolean isRegistrationCodeValidationPending() {
        return mPreferences.getBoolean(REGISTRATION_CODE_VALIDATION_PENDING, false);
    }

    public void setSplashScreenPassed(boolean passed) {
        putBoolean(SPLASH_SCREEN_PASSED, passed);
    }

    public boolean isSplashScreenPassed() {
        return mPreferences.getBoolean(SPLASH_SCREEN_PASSED, false);
    }

    public void setSimCardEnabled(boolean enabled) {
        putBoolean(SIM_CARD_ENABLED, enabled);
    }

    public boolean isSimCardEnabled() {
        return mPreferences.getBoolean(SIM_CARD_ENABLED, false);
    }

    // User identity

    public void setUserMsisdn(String msisdn) {
        putString(USER_MSISDN, msisdn);
    }

    public String getUserMsisdn() {
        return mPreferences.getString(USER_MSISDN, null);
    }

    public void setUserCountryCode(String countryCode) {
        putString(USER_COUNTRY_CODE, countryCode);
    }

    public String getUserCountryCode() {
        return mPreferences.getString(USER_COUNTRY_CODE, null);
    }

    public void setUserInternationalCallingCode(String callingCode) {
        putString(USER_INTERNATIONAL_CALLING_CODE, callingCode);
    }

    /** The device id is made once, from the device, and kept. */
    public String getUserDeviceId() {
        String deviceId = mPreferences.getString(USER_DEVICE_ID, null);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = WasabeeUtils.getDeviceId(mContext);
            putString(USER_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public void setUserName(String name) {
        putString(USER_NAME, name);
    }

    public String getUserName() {
        return mPreferences.getString(USER_NAME, "");
    }

    public void setUserPhotoUri(String photoUri) {
        putString(USER_PHOTO_URI, photoUri);
    }

    public String getUserPhotoUri() {
        return mPreferences.getString(USER_PHOTO_URI, "");
    }

    public void setUserProfileId(int profileId) {
        putInt(USER_PROFILE_ID, profileId);
    }

    public int getUserProfileId() {
        return mPreferences.getInt(USER_PROFILE_ID, 0);
    }

    public void setUserCredits(int credits) {
        putInt(USER_CREDITS, credits);
    }

    public int getUserCredits() {
        return mPreferences.getInt(USER_CREDITS, 0);
    }

    public void setAppVersion(int version) {
        putInt(APP_VERSION, version);
    }

    public int getAppVersion() {
        return mPreferences.getInt(APP_VERSION, -1);
    }

    // Referrers and ads

    public void setCampaignReferrer(String referrer) {
        putString(CAMPAIGN_REFERRER, referrer);
    }

    public String getCampaignReferrer() {
        return mPreferences.getString(CAMPAIGN_REFERRER, "");
    }

    public void setCpaReferrer(String referrer) {
        putString(CPA_REFERRER, referrer);
    }

    public String getCpaReferrer() {
        return mPreferences.getString(CPA_REFERRER, "");
    }

    public void setInstallReferrer(String referrer) {
        putString(INSTALL_REFERRER, referrer);
    }

    public String getInstallReferrer() {
        return mPreferences.getString(INSTALL_REFERRER, "");
    }

    public void setRSASSID(String rsassid) {
        putString(RSASSID, rsassid);
    }

    public String getRSASSID() {
        return mPreferences.getString(RSASSID, "");
    }

    // Settings switches

    public void setNotificationsEnabled(boolean enabled) {
        putBoolean(NOTIFICATIONS_ENABLED, enabled);
    }

    public boolean isNotificationEnabled() {
        return mPreferences.getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public void setMobileDataEnabled(boolean enabled) {
        putBoolean(MOBILE_DATA_ENABLED, enabled);
    }

    public boolean isMobileDataEnabled() {
        return mPreferences.getBoolean(MOBILE_DATA_ENABLED, true);
    }

    public void setFreeCreditsBadgeEnabled(boolean enabled) {
        putBoolean(FREE_CREDITS_BADGE_ENABLED, enabled);
    }

    public boolean isFreeCreditsBadgeEnabled() {
        return mPreferences.getBoolean(FREE_CREDITS_BADGE_ENABLED, true);
    }

    public void setDailyRewardsNotificationEnabled(boolean enabled) {
        putBoolean(DAILY_REWARDS_NOTIFICATION_ENABLED, enabled);
    }

    public boolean isDailyRewardsNotificationEnabled() {
        return mPreferences.getBoolean(DAILY_REWARDS_NOTIFICATION_ENABLED, false);
    }

    public void setDailyRewardsNotificationTimesShown(int timesShown) {
        putInt(DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN, timesShown);
    }

    public int getDailyRewardsNotificationTimesShown() {
        return mPreferences.getInt(DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN, 0);
    }

    public void setDailyRewardsNotificationLastTimestamp(long timestamp) {
        putLong(DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP, timestamp);
    }

    public long getDailyRewardsNotificationLastTimestamp() {
        return mPreferences.getLong(DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP, 0);
    }

    public void setDailyReward(long timestamp) {
        putLong(DAILY_REWARD, timestamp);
    }

    // Contacts sync

    public boolean isFirstContactsSyncCompleted() {
        return mPreferences.getBoolean(FIRST_CONTACTS_SYNC_COMPLETED, false);
    }

    public void setSyncContactsRunning(boolean running) {
        putBoolean(SYNC_CONTACTS_RUNNING, running);
    }

    public boolean isSyncContactsRunning() {
        return mPreferences.getBoolean(SYNC_CONTACTS_RUNNING, false);
    }

    /** Records the end of a contacts sync; the first one that succeeds completes the first sync. */
    public void setContactsSyncResult(boolean succeeded, String time) {
        mPreferences.edit()
                .putBoolean(FIRST_CONTACTS_SYNC_COMPLETED, isFirstContactsSyncCompleted() || succeeded)
                .putBoolean(SYNC_CONTACTS_SUCCEEDED, succeeded)
                .putString(LAST_CONTACTS_SYNCED, time)
                .apply();
    }

    public boolean didSyncContactsSucceed() {
        return mPreferences.getBoolean(SYNC_CONTACTS_SUCCEEDED, false);
    }

    public String getLastContactsSynced() {
        return mPreferences.getString(LAST_CONTACTS_SYNCED, "");
    }

    public void setSyncContactsManually(boolean manually) {
        putBoolean(SYNC_CONTACTS_MANUALLY, manually);
    }

    public void setContactInvitationPending(boolean pending) {
        putBoolean(CONTACT_INVITATION_PENDING, pending);
    }

    public boolean isContactInvitationPending() {
        return mPreferences.getBoolean(CONTACT_INVITATION_PENDING, false);
    }

    // UI state

    public void setCallsDrawerItemPressed(boolean pressed) {
        putBoolean(CALLS_DRAWER_ITEM_PRESSED, pressed);
    }

    public boolean isCallsDrawerItemPressed() {
        return mPreferences.getBoolean(CALLS_DRAWER_ITEM_PRESSED, false);
    }

    public void setIsFirstTimeDrawerRemittanceItem(boolean firstTime) {
        putBoolean(FIRST_TIME_DRAWER_REMITTANCE_ITEM, firstTime);
    }

    public boolean getIsFirstTimeDrawerRemittanceItem() {
        return mPreferences.getBoolean(FIRST_TIME_DRAWER_REMITTANCE_ITEM, true);
    }

    public void setFloatingMargins(HashMap<String, Integer> margins) {
        mPreferences.edit()
                .putInt(BaseListFragment.FLOATING_LEFT_MARGIN, margins.get(BaseListFragment.FLOATING_LEFT_MARGIN))
                .putInt(BaseListFragment.FLOATING_TOP_MARGIN, margins.get(BaseListFragment.FLOATING_TOP_MARGIN))
                .apply();
    }

    public HashMap<String, Integer> getFloatingMargins() {
        HashMap<String, Integer> margins = new HashMap<String, Integer>();
        margins.put(BaseListFragment.FLOATING_LEFT_MARGIN, mPreferences.getInt(BaseListFragment.FLOATING_LEFT_MARGIN, 0));
        margins.put(BaseListFragment.FLOATING_TOP_MARGIN, mPreferences.getInt(BaseListFragment.FLOATING_TOP_MARGIN, 0));
        return margins;
    }

    public void setActiveChatUser(String msisdn) {
        putString(ACTIVE_CHAT_USER, msisdn);
    }

    public String getActiveChatUser() {
        return mPreferences.getString(ACTIVE_CHAT_USER, "");
    }

    public boolean haveUnreadMessagesInNotification() {
        return mPreferences.getBoolean(UNREAD_MESSAGES_IN_NOTIFICATION, false);
    }

    // Push registration and calls

    public void setGcmRegistrationPending(boolean pending) {
        putBoolean(GCM_REGISTRATION_PENDING, pending);
    }

    public boolean isGcmRegistrationPending() {
        return mPreferences.getBoolean(GCM_REGISTRATION_PENDING, false);
    }

    public void setOnGoingNativeCall(boolean onGoing) {
        putBoolean(ONGOING_NATIVE_CALL, onGoing);
    }

    public boolean isOnGoingNativeCall() {
        return mPreferences.getBoolean(ONGOING_NATIVE_CALL, false);
    }

    public void setSinchCallInProgress(boolean inProgress) {
        putBoolean(SINCH_CALL_IN_PROGRESS, inProgress);
    }

    public boolean isSinchCallInProgress() {
        return mPreferences.getBoolean(SINCH_CALL_IN_PROGRESS, false);
    }

    public void setSinchRunning(boolean running) {
        putBoolean(SINCH_RUNNING, running);
    }

    public boolean isSinchRunning() {
        return mPreferences.getBoolean(SINCH_RUNNING, false);
    }

    public void setAppUsageEnablingFailed(boolean failed) {
        putBoolean(APP_USAGE_ENABLING_FAILED, failed);
    }

    public boolean didAppUsageEnablingFail() {
        return mPreferences.getBoolean(APP_USAGE_ENABLING_FAILED, false);
    }

    // Multilevel

    public void setMultilevelLevel1People(int people) {
        putInt(String.format(MULTILEVEL_LEVEL_PEOPLE, 1), people);
    }

    public int getMultilevelLevel1People() {
        return mPreferences.getInt(String.format(MULTILEVEL_LEVEL_PEOPLE, 1), 0);
    }

    public void setMultilevelLevel2People(int people) {
        putInt(String.format(MULTILEVEL_LEVEL_PEOPLE, 2), people);
    }

    public int getMultilevelLevel2People() {
        return mPreferences.getInt(String.format(MULTILEVEL_LEVEL_PEOPLE, 2), 0);
    }

    public void setMultilevelLevel3People(int people) {
        putInt(String.format(MULTILEVEL_LEVEL_PEOPLE, 3), people);
    }

    public int getMultilevelLevel3People() {
        return mPreferences.getInt(String.format(MULTILEVEL_LEVEL_PEOPLE, 3), 0);
    }

    void setMultilevelLevelCredits(int level, int credits) {
        putInt(String.format(MULTILEVEL_LEVEL_CREDITS, level), credits);
    }

    public int getMultilevelLevel1Credits() {
        return mPreferences.getInt(String.format(MULTILEVEL_LEVEL_CREDITS, 1), 0);
    }

    public int getMultilevelLevel2Credits() {
        return mPreferences.getInt(String.format(MULTILEVEL_LEVEL_CREDITS, 2), 0);
    }

    public int getMultilevelLevel3Credits() {
        return mPreferences.getInt(String.format(MULTILEVEL_LEVEL_CREDITS, 3), 0);
    }

    public long getNextFbShareTimeAvailable() {
        return mPreferences.getLong(NEXT_FB_SHARE_TIME_AVAILABLE, 0);
    }

    // Message-history migration

    public void setShouldMigrateMessageHistory(boolean migrate) {
        putBoolean(SHOULD_MIGRATE_MESSAGE_HISTORY, migrate);
    }

    public boolean shouldMigrateMessageHistory() {
        return mPreferences.getBoolean(SHOULD_MIGRATE_MESSAGE_HISTORY, false);
    }

    public void setOldMessagesJson(String json) {
        putString(OLD_MESSAGES_JSON, json);
    }

    public String getOldMessagesJson() {
        return mPreferences.getString(OLD_MESSAGES_JSON, "[]");
    }
}

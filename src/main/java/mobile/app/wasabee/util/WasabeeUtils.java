package mobile.app.wasabee.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mobile.app.wasabee.application.WasabeeApplication;
import mobile.app.wasabee.data.Message;
import mobile.app.wasabee.data.SharedContact;
import mobile.app.wasabee.data.SharedContactData;

/**
 * Static helpers shared by the screens: phone numbers, countries, device and network state.
 */
public class WasabeeUtils {

    public static final String ACCOUNT_TYPE = "mobile.app.wasabee.contacts";

    /** Stored numbers (msisdns) are E.164 numbers written with "00" in place of "+". */
    private static final String MSISDN_PREFIX = "00";

    public enum AppStart {
        FIRST_TIME, NEW_VERSION, NORMAL
    }

    /**
     * Compares the version this app last saw with the installed one, and records the installed one.
     */
    public static AppStart checkAppStart(Context context, int lastVersionCode) {
        int currentVersionCode;
        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return AppStart.NORMAL;
        }
        PreferencesManager.getInstance(context).setAppVersion(currentVersionCode);
        if (lastVersionCode == -1) {
            return AppStart.FIRST_TIME;
        }
        return lastVersionCode < currentVersionCode ? AppStart.NEW_VERSION : AppStart.NORMAL;
    }

    public static boolean checkIfAppHasAccessPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private static PendingIntent getDailyRewardsPendingIntent(Context context) {
        Intent intent = new Intent(context, DailyRewardsNotificationReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Posts the daily-rewards reminder once a day from now on. */
    public static void initDailyRewardsNotificationScheduler() {
        Context context = WasabeeApplication.getInstance().getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, getDailyRewardsPendingIntent(context));
    }

    public static void cancelDailyRewardsScheduler() {
        Context context = WasabeeApplication.getInstance().getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getDailyRewardsPendingIntent(context));
    }

    /** Asks for a contacts sync of the app's account now. */
    public static void triggeredRefresh() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        Context context = WasabeeApplication.getInstance().getContext();
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static String getAddressToString(Context context, LatLng position) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(position.latitude, position.longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder result = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0) {
                    result.append(", ");
                }
                result.append(address.getAddressLine(i));
            }
            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Country names, index-aligned with Locale.getISOCountries(). */
    public static ArrayList<String> getCountryNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (String isoCode : Locale.getISOCountries()) {
            names.add(new Locale("", isoCode).getDisplayCountry());
        }
        return names;
    }

    public static String getCountryCodeFromDisplayName(String name) {
        for (String isoCode : Locale.getISOCountries()) {
            if (new Locale("", isoCode).getDisplayCountry().equals(name)) {
                return isoCode;
            }
        }
        return null;
    }

    /** The calling code, digits only, of an ISO country code. */
    public static String getCountryCallingCode(Context context, String isoCode) {
        if (isoCode == null) {
            return "";
        }
        return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoCode.toUpperCase(Locale.ENGLISH)));
    }

    public static String getCountryCallingCodeFromDisplayName(Context context, String name) {
        return getCountryCallingCode(context, getCountryCodeFromDisplayName(name));
    }

    private static Phonenumber.PhoneNumber parseMsisdn(String msisdn, String isoCountry) throws NumberParseException {
        String number = msisdn.startsWith(MSISDN_PREFIX) ? "+" + msisdn.substring(MSISDN_PREFIX.length()) : msisdn;
        return PhoneNumberUtil.getInstance().parse(number, isoCountry == null ? null : isoCountry.toUpperCase(Locale.ENGLISH));
    }

    /**
     * The ISO country ("countryCode") and the kind of line ("type": Mobile, Landline or Unknown)
     * of a stored number, as the call-rates table keys them; null when the number can't be read.
     */
    public static HashMap<String, Object> getCountryCodeAndTypeFromPhoneNumber(String msisdn) {
        if (msisdn == null) {
            return null;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number = parseMsisdn(msisdn, null);
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("countryCode", util.getRegionCodeForNumber(number));
            switch (util.getNumberType(number)) {
                case MOBILE:
                    result.put("type", "Mobile");
                    break;
                case FIXED_LINE:
                case FIXED_LINE_OR_MOBILE:
                    result.put("type", "Landline");
                    break;
                default:
                    result.put("type", "Unknown");
                    break;
            }
            return result;
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null && !androidId.isEmpty() ? androidId : UUID.randomUUID().toString();
    }

    /** A number for display, in international format; what isn't a number comes back as it is. */
    public static String getInternationalFormattedNumber(String msisdn) {
        return getInternationalFormattedNumber(msisdn, null);
    }

    /** The same, reading a number without a country code in the given country. */
    public static String getInternationalFormattedNumber(String msisdn, String isoCountry) {
        if (msisdn == null) {
            return "";
        }
        try {
            return PhoneNumberUtil.getInstance().format(parseMsisdn(msisdn, isoCountry), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return msisdn;
        }
    }

    /** A location message's text is "latitude,longitude". */
    public static LatLng getLatLngFromLocationMessage(Message message) {
        if (message == null || message.text == null) {
            return null;
        }
        String[] parts = message.text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static float getMemoryInfoInMB(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / (1024f * 1024f);
    }

    public static float getSizeOfUriInMB(Context context, Uri uri) {
        try {
            AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor == null) {
                return 0;
            }
            long length = descriptor.getLength();
            descriptor.close();
            return length / (1024f * 1024f);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isPackageExisted(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Drawable getPackageLauncherDrawable(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The digits of a number, with its leading "+" if it has one. */
    public static String getRawPhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "+" + digits : digits;
    }

    public static Drawable getRoundDrawable(Context context, Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    /** The rows of a shared contact card, for ContactsContract.Intents.Insert.DATA. */
    public static ArrayList<ContentValues> getSharedContactData(SharedContact contact) {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        if (contact.contactData != null) {
            for (SharedContactData data : contact.contactData) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, data.mimeType);
                row.put(ContactsContract.Data.DATA1, data.value);
                rows.add(row);
            }
        }
        return rows;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static String getUserAccountName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (!ACCOUNT_TYPE.equals(account.type)) {
                return account.name;
            }
        }
        return "";
    }

    /** The SIM's country (key "countryCode", ISO) and operator, or null when there is no SIM. */
    public static Map<String, String> getUserNetworkInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return null;
        }
        Map<String, String> info = new HashMap<String, String>();
        info.put("countryCode", telephonyManager.getSimCountryIso());
        info.put("operator", telephonyManager.getSimOperatorName());
        return info;
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when a contact's "name" is only a phone number. */
    public static boolean isUserNamePhoneNumber(String name) {
        return name != null && name.matches("[+0-9 ()\\-]+");
    }

    public static boolean isValidPhoneNumber(String isoCountry, String number) {
        if (isoCountry == null || number == null) {
            return false;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.isValidNumber(util.parse(number, isoCountry.toUpperCase(Locale.ENGLISH)));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * A number as it is stored: E.164 with "00" for "+", read in the user's country when it has no
     * country code. A number that can't be read keeps its digits.
     */
    public static String validatePhoneNumber(Context context, String number) {
        if (number == null) {
            return "";
        }
        PreferencesManager preferences = PreferencesManager.getInstance(context);
        String country = preferences.getUserCountryCode();
        if (country == null) {
            Map<String, String> networkInfo = getUserNetworkInfo(context);
            country = networkInfo == null ? null : networkInfo.get("countryCode");
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String e164 = util.format(parseMsisdn(number.trim(), country), PhoneNumberUtil.PhoneNumberFormat.E164);
            return MSISDN_PREFIX + e164.substring(1);
        } catch (NumberParseException e) {
            return getRawPhoneNumber(number).replace("+", MSISDN_PREFIX);
        }
    }
}

/*
 * Formats and parses timestamps for display. ISO-style UTC strings with milliseconds are written
 * with a trailing Z and read back by turning Z into +0000, so that SimpleDateFormat's Z pattern
 * accepts them. The display helpers turn epoch millis into short labels: time of day, weekday
 * name, today/yesterday resource strings or a numeric date, chosen by comparing against the
 * current Calendar and the inherited isToday. The String-based display helpers first go through
 * getMillsFromTimeStamp, so unparseable input becomes -1 and is shown as that instant. Several
 * display helpers are instance methods and are reached through getInstance().
 */
package mobile.app.wasabee.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mobile.app.wasabee.R;
import mobile.app.wasabee.application.WasabeeApplication;

/**
 * Extending DateUtils lets isToday and the *_IN_MILLIS constants be used without qualification.
 */
public class DateTimeUtils extends DateUtils {
    private static DateTimeUtils instance;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic before widening to
     * long.
     */
    public static final long MILLIS_IN_A_DAY = 24 * 60 * 60 * 1000;

    public static DateTimeUtils getInstance() {
        if (instance == null) {
            instance = new DateTimeUtils();
        }
        return instance;
    }

    /**
     * In UTC the Z pattern prints "+0000", and the replace turns that into the literal "Z" suffix
     * that getMillsFromTimeStamp expects back.
     */
    public static String getJavaScriptFriendlyDateString(Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(date).replaceAll("\\+0000", "Z");
    }

    public static String getJavaScriptFriendlyDateString() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        Date date1 = c.getTime();
        return fmt.format(date1).replaceAll("\\+0000", "Z");
    }

    public static String getCalculatedDateFriendlyDateString(int days) {
        // Current time shifted by the given number of days
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year boundaries. Negative days move into the
        // past.
        c.add(Calendar.DAY_OF_YEAR, days);
        Date date1 = c.getTime();
        return (fmt.format(date1).replaceAll("\\+0000", "Z"));
    }

    public static long getMillsFromTimeStamp(String dateTimeStamp) {
        // Every "Z" character becomes "+0000" so the Z pattern can parse the offset. The default
        // time zone of the formatter only matters when no offset is present.
        String _date = dateTimeStamp.replaceAll("Z", "\\+0000");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Stays -1 when parsing fails, and callers receive that value as a real epoch millisecond.
        long timeInMilliseconds = -1;
        try {
            Date mDate = sdf.parse(_date);
            timeInMilliseconds = mDate.getTime();

        } catch (ParseException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        return timeInMilliseconds;
    }

    public static long getMillsFromTimeStampUTC(String dateTimeStamp) {
        String _date = dateTimeStamp.replaceAll("Z", "\\+0000");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Identical to getMillsFromTimeStamp apart from a UTC formatter zone. On failure it also
        // returns -1.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long timeInMilliseconds = -1;
        try {
            Date mDate = sdf.parse(_date);
            timeInMilliseconds = mDate.getTime();

        } catch (ParseException e) {
            Crashlytics.log(Log.ERROR, "Wasabee", e.getMessage());
            e.printStackTrace();
        }

        return timeInMilliseconds;
    }

    public static String getJavaScriptFriendlyDateStringStartTest() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        // Only the year field of the current time is replaced; month, day and time of day keep
        // their current values.
        c.set(Calendar.YEAR, 2014);
        Date date1 = c.getTime();
        return fmt.format(date1).replaceAll("\\+0000", "Z");
    }

    /**
     * Today gives "H:mm"; up to one week before now (or any future time) gives the full weekday
     * name in the default locale. Anything older gives "d/M/yy, H:mm". Minutes are zero-padded but
     * hours are not, so 9:05 shows as "9:05".
     */
    public String getTimestampChatHistory(long timeStamp) {
        String timeString = "";

        Calendar startDateTime = Calendar.getInstance();
        Calendar endDateTime = Calendar.getInstance();
        endDateTime.setTimeInMillis(timeStamp);

        boolean isToday = isToday(timeStamp);
        int minsInt = endDateTime.get(Calendar.MINUTE);
        String minutes = (String.valueOf(minsInt).length() == 1) ? "0" + minsInt : String.valueOf(minsInt);

        int hours = endDateTime.get(Calendar.HOUR_OF_DAY);
        String hoursString = String.valueOf(hours);

        String monthString = (String.valueOf(endDateTime.get(Calendar.MONTH) + 1));

        String date = endDateTime.get(Calendar.DATE) + "/"
                + monthString + "/"
                + (String.valueOf(endDateTime.get(Calendar.YEAR)).substring(2, 4));

        if (isToday)
            timeString = hoursString + ":" + minutes;
        else {
            // Uses the exact elapsed milliseconds rather than calendar days, so the cutoff falls
            // at the same clock time seven days back.
            if ((startDateTime.getTimeInMillis() - timeStamp) <= DateUtils.WEEK_IN_MILLIS)
                timeString = endDateTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            else
                timeString = date + ", " + hoursString + ":" + minutes;
        }
        return timeString;
    }

    /**
     * Static form of getTimestampChatHistory with identical bucketing and formatting.
     */
    public static String getTimestampLastSeen(long timeStamp) {
        String timeString = "";

        Calendar startDateTime = Calendar.getInstance();
        Calendar endDateTime = Calendar.getInstance();
        endDateTime.setTimeInMillis(timeStamp);

        boolean isToday = isToday(timeStamp);
        int minsInt = endDateTime.get(Calendar.MINUTE);
        String minutes = (String.valueOf(minsInt).length() == 1) ? "0" + minsInt : String.valueOf(minsInt);

        int hours = endDateTime.get(Calendar.HOUR_OF_DAY);
        String hoursString = String.valueOf(hours);

        String monthString = (String.valueOf(endDateTime.get(Calendar.MONTH) + 1));

        String date = endDateTime.get(Calendar.DATE) + "/"
                + monthString + "/"
                + (String.valueOf(endDateTime.get(Calendar.YEAR)).substring(2, 4));

        if (isToday)
            timeString = hoursString + ":" + minutes;
        else {
            if ((startDateTime.getTimeInMillis() - timeStamp) <= DateUtils.WEEK_IN_MILLIS)
                timeString = endDateTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            else
                timeString = date + ", " + hoursString + ":" + minutes;
        }
        return timeString;
    }

    /**
     * Compares the rendered "weekday day month" strings, so the year is ignored. Two inputs that
     * both fail to parse render the same and count as the same day.
     */
    public static boolean isDifferentDay(String start, String end) {
        String dateEnd = DateTimeUtils.getTimestampCallDetails(end);
        String dateStart = DateTimeUtils.getTimestampCallDetails(start);
        return !(dateEnd.equals(dateStart));
    }

    /**
     * Produces "<weekday> <day-of-month> <month name>" in the default locale, from millis parsed
     * by getMillsFromTimeStamp.
     */
    public static String getTimestampCallDetails(String timeStamp) {
        Calendar endDateTime = Calendar.getInstance();
        long timeStampIn = getMillsFromTimeStamp(timeStamp);

        endDateTime.setTimeInMillis(timeStampIn);

        String monthString = endDateTime.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        String dayString = endDateTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

        String dayNumber = String.valueOf(endDateTime.get(Calendar.DATE));

        return dayString + " " + dayNumber + " " + monthString;
    }

    public String getTimestampLastSeen(String timeStamp) {
        String result = "";

        Calendar startDateTime = Calendar.getInstance();
        Calendar endDateTime = Calendar.getInstance();
        long timeStampIn = getMillsFromTimeStamp(timeStamp);

        endDateTime.setTimeInMillis(timeStampIn);

        int minsInt = endDateTime.get(Calendar.MINUTE);
        String minutes = (String.valueOf(minsInt).length() == 1) ? "0" + minsInt : String.valueOf(minsInt);

        String hours = String.valueOf(endDateTime.get(Calendar.HOUR_OF_DAY));
        // Unlike the long-based helpers, the hour is zero-padded here, giving "HH:mm".
        String hoursString = (hours.length() == 1) ? "0" + hours : hours;

        String time = hoursString + ":" + minutes;

        String monthString = (String.valueOf(endDateTime.get(Calendar.MONTH) + 1));

        String date = endDateTime.get(Calendar.DATE) + "/"
                + monthString + "/"
                + (String.valueOf(endDateTime.get(Calendar.YEAR)).substring(2, 4));

        boolean isToday = isToday(timeStampIn);
        if (isToday)
            result = WasabeeApplication.getInstance().getString(R.string.today_at) + " " + time;
        else {
            // "Yesterday" covers only the last 24 hours. An earlier time on the previous calendar
            // day falls through to the numeric date.
            if ((startDateTime.getTimeInMillis() - timeStampIn) <= MILLIS_IN_A_DAY)
                result = WasabeeApplication.getInstance().getString(R.string.yesterday_at) + " " + time;
            else
                result = date + " " + time;
        }
        return result;
    }

    /**
     * Produces a day header for chat: the today or yesterday resource string, or otherwise "d
     * MONTH yyyy" with the month name uppercased in the default locale.
     */
    public String getTimestampLastSeenChat(String timeStamp) {
        String result = "";

        Calendar startDateTime = Calendar.getInstance();
        Calendar endDateTime = Calendar.getInstance();

        DateFormat.format("EEEE", endDateTime);

        long timeStampIn = getMillsFromTimeStamp(timeStamp);

        endDateTime.setTimeInMillis(timeStampIn);

        String monthString = endDateTime.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase();

        String date = endDateTime.get(Calendar.DATE) + " " + monthString + " " + String.valueOf(endDateTime.get(Calendar.YEAR));

        boolean isToday = isToday(timeStampIn);
        if (isToday)
            result = WasabeeApplication.getInstance().getString(R.string.timestamp_today);
        else {
            // Same 24-hour window as getTimestampLastSeen, checked after the calendar-day test for
            // today.
            if ((startDateTime.getTimeInMillis() - timeStampIn) <= MILLIS_IN_A_DAY)
                result = WasabeeApplication.getInstance().getString(R.string.timestamp_yesterday);
            else
                result = date;
        }
        return result;
    }

    /**
     * Gives the time of day only, as "H:mm" with unpadded hours and no date, whatever day the time
     * falls on.
     */
    public String getTimeStampChatArray(long timeStamp) {
        String result = "";
        Calendar endDateTime = Calendar.getInstance();

        endDateTime.setTimeInMillis(timeStamp);

        int minsInt = endDateTime.get(Calendar.MINUTE);
        String minutes = (String.valueOf(minsInt).length() == 1) ? "0" + minsInt : String.valueOf(minsInt);

        int hours = endDateTime.get(Calendar.HOUR_OF_DAY);
        String hoursString = String.valueOf(hours);
        result = hoursString + ":" + minutes;
        return result;
    }

    public static String getRemainingTime(Context context, long endTime, boolean fromDailyRewards) {
        long startTime = System.currentTimeMillis();
        calculateTimeInMillis();

        String remaining = "";
        calculateTimeInMillis();

        // An endTime of -1 means no end time is known and always shows the "now" text.
        if (endTime != -1) {
            long result;
            // For daily rewards the elapsed hours since endTime are counted; otherwise the hours
            // until endTime. Integer division truncates: 5,400,000 ms (1.5 h) gives 1.
            if (!fromDailyRewards)
                result = (endTime - startTime) / DateUtils.HOUR_IN_MILLIS;
            else
                result = (startTime - endTime) / DateUtils.HOUR_IN_MILLIS;

            // Only 1 to 23 whole hours are shown as a number. Zero, negative and 24 or more all
            // show the "now" string.
            if (result < 24 && result > 0) {
                // Format the remaining hours
                remaining = String.format(context.getResources().getString(R.string.activity_dailyrewards_time_format_in_hours), String.valueOf(result));

            } else if (result == 0 || result >= 24 || result < 0) {
                remaining = context.getResources().getString(R.string.activity_dailyrewards_time_format_now);
            }
        } else
            remaining = context.getResources().getString(R.string.activity_dailyrewards_time_format_now);

        return remaining;
    }

    /**
     * Computes the current time shifted back by the zone's raw offset plus DST savings when DST is
     * in effect, then prints the intermediate values. For an offset of 19,800,000 ms, offsetHrs is
     * 5 and offsetMins is 30.
     */
    private static long calculateTimeInMillis() {

        Calendar c = Calendar.getInstance();

        System.out.println("current: " + c.getTime());

        TimeZone z = c.getTimeZone();
        int offset = z.getRawOffset();
        if (z.inDaylightTime(new Date())) {
            offset = offset + z.getDSTSavings();
        }
        int offsetHrs = offset / 1000 / 60 / 60;
        // The remainder after whole hours keeps half-hour and quarter-hour zones exact.
        int offsetMins = offset / 1000 / 60 % 60;

        c.add(Calendar.HOUR_OF_DAY, -offsetHrs);
        c.add(Calendar.MINUTE, -offsetMins);

        System.out.println("GMT Time: " + c.getTime());
        System.out.print("GMT Time in millis: " + c.getTimeInMillis());

        return c.getTimeInMillis();
    }

    /**
     * Defaults to the daily-rewards direction, counting hours elapsed since endTime.
     */
    public static String getRemainingTime(Context context, long endTime) {
        return getRemainingTime(context, endTime, true);
    }

    /**
     * Checks whether two dates are on the same day.
     *
     * @param cal1 The first date
     * @param cal2 The second date
     * @return true if dates on the same day
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // ERA, YEAR and DAY_OF_YEAR are each read in that calendar's own time zone, so two
        // calendars in different zones can disagree for the same instant.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Checks whether two dates are on the same day.
     *
     * @param date1 The first date
     * @param date2 The second date
     * @return true if dates on the same day
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // Both dates are placed in the default time zone before the calendar-based comparison.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    public static long getRemainingShareTime(Context context, long currentTime) {
        // The next share time is the stored value from PreferencesManager plus one DAY_IN_MILLIS.
        long nextFbShareTime = PreferencesManager.getInstance(context).getNextFbShareTimeAvailable() + DateTimeUtils.DAY_IN_MILLIS;
        long remainingShareTime = 0;
        // Returns the milliseconds left until that moment. When it equals or precedes currentTime,
        // the result stays 0.
        if (nextFbShareTime >= currentTime) {
            if (nextFbShareTime > currentTime) {
                remainingShareTime = nextFbShareTime - currentTime;
            }
        }
        return remainingShareTime;
    }
}

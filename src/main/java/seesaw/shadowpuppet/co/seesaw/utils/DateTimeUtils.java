/*
 * Converts between milliseconds, seconds, minutes and epoch seconds, and formats times with
 * SimpleDateFormat patterns. Several helpers take the absolute value, so negative inputs come out
 * positive.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    public static String DATE_FORMAT_EEE_d_MMM_yyyy = "EEE, d MMM yyyy";
    public static String DATE_FORMAT_EEE_d_MMM_yyyy_hh_mm_a = "EEE, d MMM yyyy hh:mm a";
    public static String DATE_FORMAT_HH_mm_ss = "HH:mm:ss";
    public static String DATE_FORMAT_H_mm_aaa = "h:mm aaa";
    public static String DATE_FORMAT_M_d = "M/d";
    public static String DATE_FORMAT_MMMM_YYYY = "MMMM yyyy";
    public static String DATE_FORMAT_MMM_d_YYYY = "MMM d, yyyy";
    public static String DATE_FORMAT_hh_mm_a = "hh:mm a";

    /**
     * The absolute difference, so the order of start and end does not matter.
     */
    public static long calculateDuration(long startTimeInMillis, long endTimeInMillis) {
        return Math.abs(endTimeInMillis - startTimeInMillis);
    }

    public static long convertDurationToMinutes(long durationInMillis) {
        // Integer division truncates: 119999 ms gives 1 minute.
        return Math.abs((durationInMillis / 1000 / 60));
    }

    public static long convertDurationToSeconds(long durationInMillis) {
        return Math.abs((durationInMillis / 1000));
    }

    public static long convertMillisToMicroseconds(long timeInMilliseconds) {
        // Negative inputs come out positive.
        return Math.abs(timeInMilliseconds * 1000);
    }

    public static int convertMillisToMinutes(long timeInMillis) {
        long duration = convertDurationToMinutes(timeInMillis);
        // The long result is narrowed to int.
        return (int) duration;
    }

    public static int convertMillisToSeconds(long timeInMillis) {
        long duration = convertDurationToSeconds(timeInMillis);
        return (int) duration;
    }

    public static long convertTimeInMillisToEpoch(long timeInMillis) {
        return timeInMillis / 1000;
    }

    public static String formatTimestamp(long timeInMillis, String datePattern) {
        // An empty pattern falls back to HH:mm:ss.
        if (!StringUtils.isEmpty(datePattern)) {
            SimpleDateFormat format = new SimpleDateFormat(datePattern);
            // The round trip through epoch seconds drops the sub-second part: 1500 ms is formatted
            // as 1000 ms.
            return format.format(new Date(convertTimeInMillisToEpoch(timeInMillis) * 1000));
        }
        else {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_HH_mm_ss);
            return format.format(new Date(convertTimeInMillisToEpoch(timeInMillis) * 1000));
        }
    }

    public static String getFormattedDate(double timestamp, String datePattern) {
        // The fraction of the seconds value is truncated before formatting.
        return getFormattedDate((long) timestamp, datePattern);
    }

    /**
     * The timestamp is in epoch seconds and is scaled to milliseconds for Date.
     */
    public static String getFormattedDate(long timestamp, String datePattern) {
        SimpleDateFormat format = new SimpleDateFormat(datePattern);
        return format.format(new Date(timestamp * 1000));
    }

    public static String getFormattedTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_EEE_d_MMM_yyyy_hh_mm_a, Locale.getDefault());
        return format.format(new Date());
    }

    public static boolean isTimestampToday(double timestamp) {
        // The timestamp is in epoch seconds. DateUtils.isToday compares it against today in the
        // device's time zone.
        return DateUtils.isToday(convertTimeInEpochToMillis((long) timestamp));
    }

    /**
     * Returns midnight at the start of the same day in the default time zone.
     */
    public static Date trimDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTime(date);

        // Clear time info
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static long convertTimeInEpochToMillis(long timeInEpochSeconds) {
        return timeInEpochSeconds * 1000;
    }
}

package de.garderel.cordova.plugin.localnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This class stores and reads time zone information.
 */
public final class TimeZoneUtil {
    private static final String PREF_KEY = "timezoneinfo";
    public static final String TZ_ID = "timeZoneId";

    /**
     * Save the current time zone id to shared preferences.
     */ 
    public static void saveTimeZoneID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TZ_ID, getCurrentTimeZoneID());
        // Only the synchronous commit exists before API 9, so apply is used only from API 9 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            // Try to write in background
            editor.apply();
        }
    }

    public static String getOldTimeZoneID(Context context) {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
                .getString(TZ_ID, null);
    }

    public static Boolean getTimeZoneSet(Context context) {
        return context.getSharedPreferences("LogPad", Context.MODE_PRIVATE).getBoolean("TIMEZONE_SET", false);
    }

    public static String getCurrentTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    /** 
     * Convert timezone of date based on timezone in 'from' and 'to'
     */
    public static Date convertTimeZone(Date d, TimeZone from, TimeZone to) {
        long fromOffset = getTimeZoneUTCAndDSTOffset(d, from);
        long toOffset = getTimeZoneUTCAndDSTOffset(d, to);
        // Shifts the instant by the offset difference so the same wall-clock time reads in 'to'.
        // Example: from UTC+2 to UTC+0 adds 7,200,000 ms.
        return new Date(d.getTime() + (fromOffset - toOffset));
    }

    /**
     * Get the sum of the UTC offset and Daylight Savings Time for a date in a time zone.
     */
    private static long getTimeZoneUTCAndDSTOffset(Date d, TimeZone tz) {
        long t = 0;
        // DST is judged at d in each zone, so near a switch the two offsets may differ by the DST
        // savings.
        if (tz.inDaylightTime(d)) {
        t += tz.getDSTSavings();
    }
        t += tz.getRawOffset();
        return t;
    }

    /**
     * Get difference between dates in the given unit. Negative differences are allowed.
     */
    public static long getDateDiff(Date d1, Date d2, TimeUnit unit) {
        // The result is d2 minus d1, so it is positive when d2 is later.
        long diffMillisecond = d2.getTime() - d1.getTime();
        // convert truncates toward zero, so 90 minutes in hours gives 1.
        return unit.convert(diffMillisecond, TimeUnit.MILLISECONDS);
    }
}

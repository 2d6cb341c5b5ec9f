package com.privotra.android.sunshine.util;

import android.content.Context;

import com.privotra.android.sunshine.City;
import com.privotra.android.sunshine.R;
import com.privotra.android.sunshine.data.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: days counted in the city's time zone, time zone offsets, the age of the stored photo
 * references, and the hour that picks an ad unit.
 */
public class DateUtils {

    private static final long DAY_IN_MILLIS = android.text.format.DateUtils.DAY_IN_MILLIS;
    /* The photo references are synced again when they are older than this */
    private static final long PHOTO_REFS_MAX_AGE = DAY_IN_MILLIS;
    /* The ad SDK's public test units, used when the hour picks none of the app's own units */
    private static final String TEST_BANNER_UNIT = "ca-app-pub-3940256099942544/6300978111";
    private static final String TEST_INTERSTITIAL_UNIT = "ca-app-pub-3940256099942544/1033173712";

    /**
     * @return midnight UTC of the current day, in milliseconds
     */
    public static long getNormalizedUtcDateForToday() {
        long now = System.currentTimeMillis();
        return now - now % DAY_IN_MILLIS;
    }

    /**
     * @return "Today" or "Tomorrow", the day's name within a week, else a short date; the day is
     * the city's. With showFullDate the date follows the day's name.
     */
    public static String getFriendlyDateString(Context context, long dateInMillis, boolean showFullDate) {
        long days = getCityDayNumber(dateInMillis) - getCityDayNumber(System.currentTimeMillis());
        String day;
        if (days == 0) {
            day = context.getString(R.string.today);
        } else if (days == 1) {
            day = context.getString(R.string.tomorrow);
        } else if (days < 7) {
            day = format("EEEE", dateInMillis);
        } else {
            return format("EEE, MMM d", dateInMillis);
        }
        return showFullDate ? day + ", " + format("MMM d", dateInMillis) : day;
    }

    private static long getCityDayNumber(long millis) {
        return (millis + TimeZone.getTimeZone(City.TIME_ZONE).getOffset(millis)) / DAY_IN_MILLIS;
    }

    private static String format(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(City.TIME_ZONE));
        return format.format(millis);
    }

    /**
     * @return the city's offset from UTC now, in milliseconds
     */
    public static long getCityOffsetMillis() {
        return TimeZone.getTimeZone(City.TIME_ZONE).getOffset(System.currentTimeMillis());
    }

    /**
     * @return the device's offset from UTC now, in milliseconds
     */
    public static long getDeviceUTCoffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static boolean areOldPhotoRefs(Context context) {
        long age = System.currentTimeMillis() - Preferences.getLastSyncPhotoRefsTimeInMillis(context);
        return age > PHOTO_REFS_MAX_AGE;
    }

    /**
     * @return the hour of the day, 0 to 23, that picks the ad unit
     */
    public static int getHourOfDay() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * @return the banner unit used when the hour picks none
     */
    public static String getTestBannerId() {
        return TEST_BANNER_UNIT;
    }

    /**
     * @return the interstitial unit used when the hour picks none
     */
    public static String getTestInterstitialId() {
        return TEST_INTERSTITIAL_UNIT;
    }
}

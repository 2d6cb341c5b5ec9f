/*
 * Defines the content URIs and column names shared by the content provider, the sync code and the
 * queries for two tables: the daily forecast under path1 and current weather under path2. The
 * authority is built from City's country, state and city strings, so each city build gets its own
 * provider. Each entry class also supplies a date-based SQL selection string that SyncUtils uses
 * to decide whether fresh data is already stored.
 */
package com.privotra.android.sunshine.data;

import android.net.Uri;
import android.provider.BaseColumns;

import com.privotra.android.sunshine.City;

import java.util.Calendar;

public class WeatherContract {

    /**
     * Evaluated when WeatherContract is first loaded, giving
     * "com.privotra.android.sunshine.US.FL.CoralSprings" with City's values; since COUNTRY is
     * not final, only its value at that moment counts.
     */
    public static String CONTENT_AUTHORITY = "com.privotra.android.sunshine." + City.COUNTRY + "." + City.STATE + "." + City.CITY_SIMPLIF;

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final String PATH_WEATHER = "path1";
    public static final String PATH_WEATHER_NOW = "path2";


    /* Inner class that defines the table contents for the forecast */
    public static final class WeatherEntry implements BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_WEATHER).build();

        // Table name
        public static final String TABLE_NAME = "weather";

        // The date in milliseconds, stored as long in the database
        public static final String COLUMN_DATE = "date";

        // Weather ID as returned by API, used to identify the icon to be used
        public static final String COLUMN_WEATHER_ID = "weather_id";

        // Min and max temperatures for the day (stored as floats)
        public static final String COLUMN_MIN_TEMP = "min";
        public static final String COLUMN_MAX_TEMP = "max";

        // Humidity and pressure (stored as floats)
        public static final String COLUMN_HUMIDITY = "humidity";
        public static final String COLUMN_PRESSURE = "pressure";

        // Windspeed and degrees are stored as floats in the database
        public static final String COLUMN_WIND_SPEED = "wind";
        public static final String COLUMN_DEGREES = "degrees";

        // Human-readable string describing the weather
        public static final String COLUMN_DESCRIPTION = "description";

        // Building URI for weather with the date
        public static Uri buildWeatherUriWithDate(long date) {
            return CONTENT_URI.buildUpon()
                    .appendPath(Long.toString(date))
                    .build();
        }

        /**
         * The cutoff is local midnight of the current day, so at 15:42 every row dated from 00:00
         * today onward matches; the value is inlined into the selection text, not bound as an
         * argument.
         */
        public static String getSqlSelectForTodayOnwards() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startDate = calendar.getTimeInMillis();
            return COLUMN_DATE + " >= " + startDate;
        }
    }

    public static final class WeatherEntryNow implements BaseColumns {


        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_WEATHER_NOW).build();
        // Table name
        static final String TABLE_NAME = "weather_now";
        // The date in milliseconds, stored as long in the database
        public static final String COLUMN_DATE = "date";

        // Human-readable string describing the weather
        public static final String COLUMN_DESCRIPTION = "description";

        public static final String COLUMN_WIND_SPEED = "speed";

        public static final String COLUMN_WIND_DEG = "deg";

        public static final String COLUMN_TEMP = "temp";

        public static final String COLUMN_PRESSURE = "pressure";

        public static final String COLUMN_HUMIDITY = "humidity";

        public static final String COLUMN_SUNRISE = "sunrise";

        public static final String COLUMN_SUNSET = "sunset";

        public static final String COLUMN_ICON_ID = "icon";

        public static final String COLUMN_WEATHER_ID = "weather_id";


        public static String getSqlSelection() {
            // selects entries from the last 24 hours
            long millisInDay = 24 * 3600 * 1000;
            // 24 * 3600 * 1000 is 86,400,000, which fits in an int before the subtraction widens
            // it, so the cutoff is exactly one day before now in epoch milliseconds.
            return COLUMN_DATE + " >= " + (System.currentTimeMillis() - millisInDay);
        }
    }

}

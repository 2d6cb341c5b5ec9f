/*
 * Fetches weather over the network, parses it through JsonUtils and replaces the stored rows
 * through the ContentResolver, for current conditions and for the forecast; it also fetches Google
 * Places photo references into Preferences. The two weather methods are static synchronized, so
 * they share the class lock and never run at the same time. Each sync deletes old rows before bulk
 * inserting new ones, then broadcasts ACTION_DATA_UPDATED so widgets refresh. Every exception is
 * caught and printed, so callers never see a failure.
 */
package com.privotra.android.sunshine.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.data.WeatherContract;
import com.privotra.android.sunshine.util.JsonUtils;
import com.privotra.android.sunshine.util.LogUtils;
import com.privotra.android.sunshine.util.NetworkUtils;
import com.privotra.android.sunshine.util.NotificationUtils;
import com.privotra.android.sunshine.util.Utils;

import java.net.URL;
import java.util.HashSet;

import static com.privotra.android.sunshine.util.LogUtils.LOGD;

public class SyncTask {

    /**
     * Broadcast action sent by updateWidgets; receivers must match this exact string.
     */
    public static final String ACTION_DATA_UPDATED = "com.privotra.android.sunshine.ACTION_DATA_UPDATED";
    private static final String TAG = LogUtils.makeLogTag(SyncTask.class);

    /**
     * Performs the network request for the current weather, parses the JSON from that request, and
     * replaces the current weather information in our ContentProvider. Updates the widgets when
     * new data was inserted.
     *
     * @param context Used to access utility methods and the ContentResolver
     */
    synchronized static void syncWeather_for_now(Context context) {

        // A network or parse failure lands in the catch before the delete runs, so the stored row
        // survives.
        try {
            /* URL for the weather data from your utility */
            URL weatherRequestUrl = NetworkUtils.getUrlForNow_ID(context);

            /* Use the URL to retrieve the JSON */
            String jsonWeatherResponse = NetworkUtils.getResponseFromHttpUrl(weatherRequestUrl);

            /* Parse the JSON into a list of weather values */
            ContentValues values = JsonUtils.getDataNow(jsonWeatherResponse);
            // A null result from getDataNow skips the update and keeps the previous row.
            if (values != null) {
                ContentResolver contentResolver = context.getContentResolver();
                // Clearing the table first leaves only the newest row; if the insert then fails,
                // the table stays empty.
                contentResolver.delete(WeatherContract.WeatherEntryNow.CONTENT_URI, null, null);
                LOGD(TAG, "values " + values.toString());
                // bulkInsert takes an array, hence the one-element wrap; success gives
                // rowsInserted of 1.
                int rowsInserted = contentResolver.bulkInsert(
                        WeatherContract.WeatherEntryNow.CONTENT_URI,
                        new ContentValues[]{values});  // ContentResolver can bulk insert only arrays

                if (rowsInserted > 0) {
                    // Recorded only after a real insert, so the saved sync time tracks actual
                    // updates.
                    Preferences.saveLastSyncWeatherNowTime(context, System.currentTimeMillis());
                    updateWidgets(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the network request for updated weather, parses the JSON from that request, and
     * inserts the new weather information into our ContentProvider. Will notify the user that new
     * weather has been loaded if the user hasn't been notified of the weather within the last day
     * AND they haven't disabled notifications in the preferences screen.
     *
     * @param context Used to access utility methods and the ContentResolver
     */
    synchronized static void syncWeather(Context context) {
        LOGD(TAG, "syncWeather(Context context)");

        try {
            /* URL for the weather data from your utility */
            URL weatherRequestUrl = NetworkUtils.getUrl_ID_forecast_14(context);

            /* Use the URL to retrieve the JSON */
            String jsonWeatherResponse = NetworkUtils.getResponseFromHttpUrl(weatherRequestUrl);

            /* Parse the JSON into a list of weather values */
            ContentValues[] weatherValues = JsonUtils.getData(context, jsonWeatherResponse);

            /*
             * In cases where our JSON contained an error code, getData
             * would have returned null. We need to check for those cases here to prevent any
             * NullPointerExceptions being thrown. We also have no reason to insert fresh data if
             * there isn't any to insert.
             */
            if (weatherValues != null && weatherValues.length != 0) {
                /* Get a handle on the ContentResolver to delete and insert data */
                ContentResolver contentResolver = context.getContentResolver();

                /* Delete old weather data because we don't need to keep multiple days' data */
                contentResolver.delete(
                        WeatherContract.WeatherEntry.CONTENT_URI,
                        null,
                        null);
                /* Use the content resolver to insert the list of new weather data */
                contentResolver.bulkInsert(
                        WeatherContract.WeatherEntry.CONTENT_URI,
                        weatherValues);

                /* Log the completed sync as an event to Firebase Analytics */
                Utils.logEventToFirebase(context, "sync_complete", weatherValues[0].getAsString(WeatherContract.WeatherEntry.COLUMN_DESCRIPTION));
                LOGD(TAG, "weather sync completed");
                // Two independent conditions: the user setting, and at least a day, 86,400,000 ms,
                // since the last saved notification; with none ever saved the elapsed time is the
                // whole epoch value, so the first sync qualifies.
                boolean toNotify = Preferences.areNotificationsEnabled(context);
                long deltaTime = Preferences.getEllapsedTimeSinceLastNotification(context);
                boolean shouldNotify = deltaTime >= DateUtils.DAY_IN_MILLIS;

                if (shouldNotify) {
                    LOGD(TAG, "notificating...");
                }

                // Only both together notify the user; shouldNotify alone merely logs.
                if (toNotify && shouldNotify) {
                    NotificationUtils.notifyUserOfNewWeather(context);
                }
                // Set only after a non-empty forecast is stored, so SyncUtils.initialize keeps
                // rescheduling and rechecking until a forecast sync succeeds.
                SyncUtils.setInitialized();
                updateWidgets(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a broadcast that forces the Today widget to fetch data and update views.
     * @param context Where the broadcast is sent from
     */
    private static void updateWidgets(Context context) {
        // setPackage limits delivery to receivers in this app's own package.
        Intent dataUpdatedIntent = new Intent(ACTION_DATA_UPDATED)
                .setPackage(context.getPackageName());
        context.sendBroadcast(dataUpdatedIntent);
    }


    static void syncPhotosGmapsReferences(@NonNull Context context, String placeId) {
        // Built outside the try, so an exception from building the URL reaches the caller instead
        // of being printed.
        URL placePhotoRequestUrl = NetworkUtils.getUrlForRefsPlacePhotosGmaps(context, placeId);
        try {
            String jsonPlacePhotosResponse = NetworkUtils.getResponseFromHttpUrl(placePhotoRequestUrl);
            HashSet<String> refs = JsonUtils.getRefsPhotosGmap(context, jsonPlacePhotosResponse);
            // A null or empty result keeps the previously saved references and sync time, so a bad
            // response does not wipe them.
            if(refs != null && refs.size() > 0) {
                Preferences.savePhotosReferences(context, refs);
                Preferences.saveLastSyncPhotoRefsTimeInMillis(context, System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

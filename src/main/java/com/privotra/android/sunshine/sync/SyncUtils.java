/*
 * Starts weather syncing: initialize registers a persisted periodic job that runs JobService every
 * three hours, then on a worker thread queries both tables and requests an immediate sync for each
 * one lacking recent rows. The three start methods send an action-tagged intent to JobsSync,
 * through enqueueWork on API 26 and above and startService below. The static initialized flag is
 * set by SyncTask after a successful forecast sync and makes later initialize calls return at
 * once; it lives only in memory, so a new process starts with it false.
 */
package com.privotra.android.sunshine.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.NonNull;

import com.privotra.android.sunshine.data.WeatherContract;

import java.util.concurrent.TimeUnit;

public class SyncUtils {

    private static final int SYNC_INTERVAL_HOURS = 3;
    /**
     * Three hours is 10,800,000 ms, the period passed to setPeriodic.
     */
    private static final long SYNC_INTERVAL_MILLS = TimeUnit.HOURS.toMillis(SYNC_INTERVAL_HOURS); // Interval at which to sync with the weather, in milliseconds.

    /**
     * Extra key for the place id sent to JobsSync with the photos action.
     */
    static final String PLACE_ID_KEY = "place_id_key";
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     *
     * @param context used to get the system's jobScheduler service and to build the service to be called
     */
    private static void scheduleJob(@NonNull Context context) {
        // A fixed id means each call replaces the job scheduled earlier under id 0 instead of
        // adding another.
        final int jobId = 0;

        ComponentName serviceComponent = new ComponentName(context, JobService.class); // the job service which extends frameworks service
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
        // The initial backoff of 900000 ms is 15 minutes, growing exponentially on retries; any
        // network type satisfies the constraint.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(900000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true) // job persists across reboots
                .setPeriodic(SYNC_INTERVAL_MILLS);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // If getSystemService returns null, nothing is scheduled and no error is raised.
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    static void setInitialized() {
        initialized = true;
    }

    /**
     * Creates an periodic sync for the specified context
     *
     * @param context used to access utility methods
     */
    synchronized public static void initialize(@NonNull final Context context) {

        // initialized turns true only through setInitialized after a stored forecast, not in this
        // method, so calls before then reschedule the job and rerun the checks.
        if (initialized) return;

        /*
         * Creates a new task in background to sync the weather
         */
        scheduleJob(context);

        /*
         * We need to check to see if our ContentProvider has data to display in our forecast
         * list. However, performing a query on the main thread is a bad idea as this may
         * cause our UI to lag. Therefore, we create a separate thread to do the query for us.
         */
        Thread checkForEmpty = new Thread(new Runnable() {
            @Override
            public void run() {

                /* Check if the current weather has been set up yet */
                String sql_now = WeatherContract.WeatherEntryNow.getSqlSelection();
                // Only _ID is projected because only the row count matters.
                Cursor cursor_now = context.getContentResolver().query(
                        WeatherContract.WeatherEntryNow.CONTENT_URI,
                        new String[]{WeatherContract.WeatherEntryNow._ID},
                        sql_now, // fetch only the last 24 hours
                        null,
                        null);

                // A null cursor counts as an empty table and triggers a current-weather sync.
                if (null == cursor_now || cursor_now.getCount() == 0) {
                    startImmediateSyncNow(context);
                }
                if (null != cursor_now) {
                    cursor_now.close();
                }

                /* Check if the forecast has been set up yet */
                String sql = WeatherContract.WeatherEntry.getSqlSelectForTodayOnwards();
                // Checked independently of the first result, so either sync, both or neither may
                // start.
                Cursor cursor = context.getContentResolver().query(
                        WeatherContract.WeatherEntry.CONTENT_URI,
                        new String[]{WeatherContract.WeatherEntry._ID},
                        sql, // fetch only from today onwards
                        null,
                        null);

                // No row dated from today's local midnight onward means the forecast is missing or
                // stale.
                if (null == cursor || cursor.getCount() == 0) {
                    startImmediateSyncForecast(context);
                }
                if (null != cursor) {
                    cursor.close();
                }
            }
        });

        // Started and never joined, so initialize returns before the checks finish.
        checkForEmpty.start();
    }

    public static void startImmediateSyncForecast(@NonNull final Context context){
        Intent intentToSyncImmediately = new Intent(context, JobsSync.class);
        // This action string is what tells JobsSync which of its three tasks to run.
        intentToSyncImmediately.setAction("action_sync_forecast");
        // Background service starts are restricted from API 26, so work goes through
        // JobsSync.enqueueWork there and starts the service directly on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobsSync.enqueueWork(context, intentToSyncImmediately);
        } else {
            context.startService(intentToSyncImmediately);
        }
    }

    public static void startImmediateSyncNow(@NonNull final Context context){
        Intent intentToSyncImmediately = new Intent(context, JobsSync.class);
        intentToSyncImmediately.setAction("action_sync_now");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobsSync.enqueueWork(context, intentToSyncImmediately);
        } else {
            context.startService(intentToSyncImmediately);
        }
    }

    public static void syncPlaceDetailsGmaps(@NonNull Context context, String place_id) {

        Intent intentToSyncImmediately = new Intent(context, JobsSync.class);
        // The place id travels as an extra under PLACE_ID_KEY alongside the photos action.
        intentToSyncImmediately.putExtra(PLACE_ID_KEY, place_id);
        intentToSyncImmediately.setAction("action_photos_gmaps");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobsSync.enqueueWork(context, intentToSyncImmediately);
        } else {
            context.startService(intentToSyncImmediately);
        }
    }

}

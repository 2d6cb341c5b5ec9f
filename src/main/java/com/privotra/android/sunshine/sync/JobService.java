/*
 * Runs the periodic sync that SyncUtils schedules: each start refreshes current weather and then
 * the forecast on an AsyncTask thread, returning true to signal the work continues after
 * onStartJob.
 */
package com.privotra.android.sunshine.sync;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.AsyncTask;

public class JobService extends android.app.job.JobService {

    /**
     * Static, so it refers to the most recently started task, which onStopJob cancels.
     */
    private static AsyncTask<Void, Void, Void> fetchWeatherTask;


    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        fetchWeatherTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Context context= getApplicationContext();
                // Each sync catches its own exceptions, so a failure here still lets the forecast
                // sync run.
                SyncTask.syncWeather_for_now(context);
                SyncTask.syncWeather(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // false: no need to reschedule the job
                jobFinished(jobParameters, false);
            }
        };

        fetchWeatherTask.execute();

        return true; // true means that work is being performed in another thread.
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (fetchWeatherTask != null) {
            fetchWeatherTask.cancel(true);
        }
        // Returning true asks the scheduler to retry the job later.
        return true;
    }
}

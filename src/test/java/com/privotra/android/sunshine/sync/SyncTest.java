/*
 * Runs the sync tasks against the server that WithDevice starts on the data folder and checks what
 * they leave in the weather tables, the preferences, the notification manager and the log. Most
 * tests call SyncTask directly on the test thread; the start and job tests go through MainActivity
 * or JobService and need device.settle() so the background work and its posted results finish.
 * Error handling is checked by swapping the data folder for an empty one after a full sync.
 */
package com.privotra.android.sunshine.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.privotra.android.sunshine.MainActivity;
import com.privotra.android.sunshine.R;
import com.privotra.android.sunshine.WithDevice;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.data.WeatherContract.WeatherEntry;
import com.privotra.android.sunshine.data.WeatherContract.WeatherEntryNow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends WithDevice {

    /**
     * Place ID for the photo-reference sync; it must name a place in the data folder, as the
     * empty-folder test relies on its absence there.
     */
    private static final String PLACE = "ChIJZeB2GTQF2YgRKyApkbWwB4k";

    @Test
    public void currentWeatherSyncStoresTheReply() {
        SyncTask.syncWeather_for_now(context);

        Cursor now = query(WeatherEntryNow.CONTENT_URI);
        assertEquals(1, now.getCount());
        now.moveToFirst();
        assertEquals(27.4, now.getDouble(now.getColumnIndex(WeatherEntryNow.COLUMN_TEMP)), 1e-9);
        assertEquals("01d", now.getString(now.getColumnIndex(WeatherEntryNow.COLUMN_ICON_ID)));
        assertEquals(110, now.getInt(now.getColumnIndex(WeatherEntryNow.COLUMN_WIND_DEG)));
        long date = now.getLong(now.getColumnIndex(WeatherEntryNow.COLUMN_DATE));
        long sunrise = now.getLong(now.getColumnIndex(WeatherEntryNow.COLUMN_SUNRISE));
        // COLUMN_DATE is in milliseconds and must be within a minute of now, while COLUMN_SUNRISE
        // stays in seconds, so date is divided by 1000 and both are compared within one day (86400
        // s).
        assertTrue(Math.abs(System.currentTimeMillis() - date) < 60000);   // milliseconds
        assertTrue(Math.abs(date / 1000 - sunrise) < 86400);                  // seconds
    }

    @Test
    public void forecastSyncStoresEveryDayLogsAndNotifies() {
        SyncTask.syncWeather_for_now(context);
        SyncTask.syncWeather(context);

        Cursor days = query(WeatherEntry.CONTENT_URI);
        // The helper query() sorts by date, so the first row is the earliest of the 14 days.
        assertEquals(14, days.getCount());
        days.moveToFirst();
        assertEquals(28.6, days.getDouble(days.getColumnIndex(WeatherEntry.COLUMN_MAX_TEMP)), 1e-9);
        days.moveToNext();
        assertEquals(801, days.getInt(days.getColumnIndex(WeatherEntry.COLUMN_WEATHER_ID)));
        assertArrayEquals(new double[]{26.2712, -80.2706}, Preferences.getLocationCoordinatesOWM(context), 1e-9);
        assertEquals("Coral Springs", Preferences.getCityNameOWM(context));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("Sunshine_sync_complete"));

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        // 81° matches the current temperature 27.4 shown in Fahrenheit under the default units:
        // 27.4 × 1.8 + 32 = 81.3.
        assertEquals("clear sky, 81°", shadowOf(posted.get(0)).getContentText().toString());
        // Tapping the notification must open MainActivity; the shadow PendingIntent exposes the
        // intent it wraps.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void noNotificationWhenDisabledOrWithinADay() {
        SyncTask.syncWeather_for_now(context);
        // A notification an hour ago is within a day, so this sync must post nothing.
        Preferences.saveLastNotificationTime(context, System.currentTimeMillis() - 3600 * 1000);
        SyncTask.syncWeather(context);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        // Resetting the time to 0 takes the one-day rule out, so the second empty result comes
        // from the disabled preference alone.
        Preferences.saveLastNotificationTime(context, 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_enable_notifications_key), false).apply();
        SyncTask.syncWeather(context);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void photoReferencesSyncStoresThePlace() {
        SyncTask.syncPhotosGmapsReferences(context, PLACE);

        assertEquals(3, Preferences.getRefsPhotosGmap(context).size());
        assertEquals("Coral Springs", Preferences.getCityLocalNameGmap(context));
        assertArrayEquals(new double[]{26.2712, -80.2706}, Preferences.getCoordinatesPlacePhotosGmaps(context), 1e-9);
        assertTrue(Preferences.getLastSyncPhotoRefsTimeInMillis(context) > 0);
    }

    @Test
    public void errorRepliesChangeNothingStored() throws Exception {
        SyncTask.syncWeather_for_now(context);
        SyncTask.syncWeather(context);
        SyncTask.syncPhotosGmapsReferences(context, PLACE);
        // From here every reply is an error, and the data stored by the first round must survive
        // all four calls, including a null place.
        useData(Files.createTempDirectory("empty").toFile());   // no city, no place

        SyncTask.syncWeather_for_now(context);
        SyncTask.syncWeather(context);
        SyncTask.syncPhotosGmapsReferences(context, PLACE);
        SyncTask.syncPhotosGmapsReferences(context, null);
        assertEquals(1, query(WeatherEntryNow.CONTENT_URI).getCount());
        assertEquals(14, query(WeatherEntry.CONTENT_URI).getCount());
        assertEquals(3, Preferences.getRefsPhotosGmap(context).size());
    }

    @Test
    public void startSyncsOnlyTablesWithoutFreshRows() throws Exception {
        SyncTask.syncWeather_for_now(context);
        // Only the line starting with "now=" changes, so a re-sync of current weather would store
        // 30.0 instead of 27.4.
        useData(cityWith("now=500|Rain|light rain|10d|30.0|1009|88|2.0|10"));
        // Starting the activity triggers the syncs: the empty forecast table is filled, while the
        // current-weather row synced moments ago counts as fresh and keeps 27.4.
        Robolectric.buildActivity(MainActivity.class).setup();
        device.settle();

        assertEquals(14, query(WeatherEntry.CONTENT_URI).getCount());
        Cursor now = query(WeatherEntryNow.CONTENT_URI);
        now.moveToFirst();
        assertEquals(27.4, now.getDouble(now.getColumnIndex(WeatherEntryNow.COLUMN_TEMP)), 1e-9);   // fresh: kept
    }

    @Test
    public void periodicJobRunsBothSyncs() {
        // onStartJob gets null job parameters here; the work it hands off runs during settle().
        Robolectric.buildService(JobService.class).create().get().onStartJob(null);
        device.settle();
        assertEquals(1, query(WeatherEntryNow.CONTENT_URI).getCount());
        assertEquals(14, query(WeatherEntry.CONTENT_URI).getCount());
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

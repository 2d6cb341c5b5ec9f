package com.privotra.android.sunshine.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.privotra.android.sunshine.MainActivity;
import com.privotra.android.sunshine.R;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.data.WeatherContract;

/**
 * Utility class for creating and showing Weather notifications
 */
public class NotificationUtils {
    /**
     * The same channel id is used to create the channel and to build the notification on O and
     * above; if they differ, the notification is posted to a channel that does not exist.
     */
    private static final String PRIMARY_CHANNEL = "default";
    /**
     * Held for the life of the process only. After a restart it is null again and the channel is
     * created again. Android keeps an existing channel with the same id rather than adding a
     * second one.
     */
    private static NotificationChannel channel;


    /**
     * WEATHER_NOTIFICATION_ID allows you to update or cancel the notification later on
     * in this session of Sunshine. This ID will always have the value 3004.
     */
    private static final int WEATHER_NOTIFICATION_ID = 3004;

    /* This notification uses a projection of the current weather table */
    private static final String[] WEATHER_NOTIFICATION_PROJECTION = new String[] {
            WeatherContract.WeatherEntryNow.COLUMN_WEATHER_ID,
            WeatherContract.WeatherEntryNow.COLUMN_TEMP,
            WeatherContract.WeatherEntryNow.COLUMN_DESCRIPTION,
            WeatherContract.WeatherEntryNow.COLUMN_ICON_ID
    };

    /*
     * The columns of data that we are interested in displaying within our notification to let
     * the user know there is new weather data available.
     */
    private static final int INDEX_WEATHER_ID = 0;
    /**
     * These indexes must follow the order of WEATHER_NOTIFICATION_PROJECTION. Reordering either
     * one without the other reads the wrong columns.
     */
    private static final int INDEX_TEMP = 1;
    private static final int INDEX_DESCRIPTION = 2;
    private static final int INDEX_WEATHER_OWM_ICON_ID = 3;

    /**
     * Constructs and displays a notification for the newly updated current weather.
     *
     * @param context Context used to query our ContentProvider and use various Utility methods
     */
    public static void notifyUserOfNewWeather(Context context) {
        /* Builds the URI for today's weather; the result is not used further */
        WeatherContract.WeatherEntry
                .buildWeatherUriWithDate(
                        DateUtils.getNormalizedUtcDateForToday());

        // Only the first row of the current-weather table is read; any further rows are ignored.
        Cursor todayWeatherCursor = context.getContentResolver().query(
                WeatherContract.WeatherEntryNow.CONTENT_URI,
                WEATHER_NOTIFICATION_PROJECTION,
                null,
                null,
                null);

        /*
         * If todayWeatherCursor is empty, moveToFirst will return false. If our cursor is not
         * empty, we want to show the notification.
         */
        if (todayWeatherCursor.moveToFirst()) {

            int weatherId = todayWeatherCursor.getInt(INDEX_WEATHER_ID);
            double high = todayWeatherCursor.getDouble(INDEX_TEMP);
            String shortDesc = todayWeatherCursor.getString(INDEX_DESCRIPTION);

            Resources resources = context.getResources();

            /* The same icon is used as small and large icon */
            int iconResourceId = Utils.getIconResourceFromOWMIconName(todayWeatherCursor.getString(INDEX_WEATHER_OWM_ICON_ID));
            // The bitmap comes from the same drawable used as the small icon, so both icons always
            // match.
            Bitmap largeIcon = BitmapFactory.decodeResource(resources, iconResourceId);

            String title = context.getString(R.string.app_name);

            /* Below, we build the text that will be shown for our notification */
            String notificationText = getNotificationText(context, weatherId, high, shortDesc);

            Notification.Builder notificationBuilder;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The channel is created lazily, just before the first notification needs it.
                if (channel == null) {
                    createNotificationChannel(context);
                }
                // From O onward a notification without a valid channel is not shown, so this
                // branch must follow the channel creation above.
                notificationBuilder = new Notification.Builder(context, PRIMARY_CHANNEL);

            } else {
                // Before O there are no channels, so the plain constructor is used.
                notificationBuilder = new Notification.Builder(context);
            }
            notificationBuilder
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setSmallIcon(iconResourceId)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(notificationText)
                    .setAutoCancel(true);

            /* This Intent will be triggered when the user clicks the notification and opens MainActivity. */
            Intent detailIntentForToday = new Intent(context, MainActivity.class);

            /*
             * The TaskStackBuilder is used to create an artificial back stack for the Intent,
             * so that the proper parental navigation is kept.
             */
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            // The parent stack is added so that pressing back from MainActivity follows its
            // declared parent navigation.
            taskStackBuilder.addNextIntentWithParentStack(detailIntentForToday);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every weather
            // notification, updating its extras instead of making new ones.
            PendingIntent resultPendingIntent =
                    taskStackBuilder.getPendingIntent(0,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            /* WEATHER_NOTIFICATION_ID allows you to update the notification later on. */
            notificationManager.notify(WEATHER_NOTIFICATION_ID, notificationBuilder.build());
            // The time is saved only when a notification was actually posted; an empty cursor
            // leaves the last notification time unchanged.
            Preferences.saveLastNotificationTime(context, System.currentTimeMillis());
            // This logs event "Sunshine_notification" with the shown text under the parameter
            // "notification".
            Utils.logEventToFirebase(context, "notification", notificationText);


        }

        /* Always close the cursor when you're done with it to prevent leaks */
        todayWeatherCursor.close();
    }

    /**
     * Builds the notification text from the short description and the formatted temperature.
     *
     * @param context   Used to access Utility Methods and resources
     * @param weatherId ID as per openweathermap.org used to identify weather condition
     * @param high      Temperature in Celsius, formatted in the user's unit
     * @param shortDesc Short description of the weather condition
     * @return The text that will describe our current weather
     */
    private static String getNotificationText(Context context, int weatherId, double high, String shortDesc) {

        /* The string you need to format for the notification text */
        String notificationFormat = context.getString(R.string.format_notification);

        /* Make sure you grab the actual temperature strings, not just the resource keys. */
        String high_str = Utils.formatTemperature(context, high);

        /* Using String's format method, we create the forecast summary */
        String notificationText = String.format(notificationFormat,
                shortDesc,
                high_str);

        // Description is the first argument and temperature the second, so format_notification has
        // to expect them in that order.
        return notificationText;
    }
    /**
     * Called only inside the SDK_INT >= O branch, because NotificationChannel does not exist on
     * older releases.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context){

        channel = new NotificationChannel(PRIMARY_CHANNEL, context.getString(R.string.noti_channel_default),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Once a channel exists, the system keeps its settings, so changing the light color here
        // affects only new installs.
        channel.setLightColor(Color.GREEN);

        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(channel);
    }
}

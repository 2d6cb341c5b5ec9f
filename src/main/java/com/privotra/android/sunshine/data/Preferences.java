/*
 * Reads and writes every persisted setting and sync record in the app's default SharedPreferences,
 * with one static getter and setter per value. Coordinates are kept as the raw bits of a double
 * inside a long, since the store has no double type, and decoded the same way on read. Each getter
 * supplies its own default for a key never written, so callers get 0.0 coordinates, a 0 timestamp,
 * a null set or name, or a fixed fallback string instead of an error. Every write goes through
 * Editor.apply, so it is queued rather than committed before the method returns.
 */
package com.privotra.android.sunshine.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privotra.android.sunshine.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Static-only holder; each method looks up the default SharedPreferences from the given Context,
 * so nothing is cached here.
 */
public final class Preferences {

    /**
     * OpenWeatherMap coordinate keys; resetLocationCoordinates removes only this pair, not the
     * photo pair below.
     */
    private static final String PREF_COORD_LAT = "coord_lat";
    private static final String PREF_COORD_LONG = "coord_long";
    /**
     * Separate keys for the coordinates tied to place photos, so the two pairs can differ and
     * neither setter overwrites the other.
     */
    private static final String PREF_COORD_LAT_GMAPS_PLACE_PHOTO = "pref_lat_gmap_photo";
    private static final String PREF_COORD_LONG_GMAPS_PLACE_PHOTO = "pref_long_gmap_photo";
    private static final String PREF_PLACES_IDS_SET_KEY = "places_ids_set_key";
    /**
     * Holds a whole string set; savePhotosReferences replaces it in full on every save.
     */
    private static final String PREF_PHOTOS_GMAPS_REF_SET_KEY = "photos_gmap_set_key";
    /**
     * Read with a default of 0, so an install that never synced photo references reports the epoch
     * as its last sync.
     */
    private static final String PREF_SYNC_TIME_PHOTO_REFS = "pref_sync_photo_refs";
    /**
     * Shared by setCityName and getCityNameOWM; the Google Maps city name lives under a different
     * key.
     */
    private static final String PREF_CITY_NAME = "city_name";

    /**
     * Saves location coordinates from OWM.
     *
     * @param context  Used to access SharedPreferences
     * @param latitude The latitude of the location
     * @param longitude The longitude of the location
     */
    public static void setLocationCoordOWM(Context context, double latitude, double longitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // doubleToRawLongBits keeps all 64 bits, so longBitsToDouble in getLocationCoordinatesOWM
        // returns the identical value, e.g. 26.27 comes back as exactly 26.27.
        editor.putLong(PREF_COORD_LAT, Double.doubleToRawLongBits(latitude));
        editor.putLong(PREF_COORD_LONG, Double.doubleToRawLongBits(longitude));
        editor.apply();
    }


    /**
     * Same encoding as setLocationCoordOWM, but on the photo keys; read back with
     * getCoordinatesPlacePhotosGmaps.
     */
    public static void saveCoordPlacePhotosGmaps(Context context, double latitude, double longitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(PREF_COORD_LAT_GMAPS_PLACE_PHOTO, Double.doubleToRawLongBits(latitude));
        editor.putLong(PREF_COORD_LONG_GMAPS_PLACE_PHOTO, Double.doubleToRawLongBits(longitude));
        editor.apply();
    }

    /**
     * Saves the city name in the default SharedPreferences
     *
     * @param context
     * @param cityName
     */
    public static void setCityName(@NonNull Context context, String cityName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CITY_NAME, cityName);
        editor.apply();
    }

    /**
     * Gets the city name from the default SharedPreferences
     *
     * @param context
     * @return the city name associated to the Open Weather Map location. It may differ from the Google Map place city name.
     */
    public static String getCityNameOWM(@NonNull Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the literal "no city" when setCityName never ran, so a missing name cannot be
        // detected by a null check.
        return prefs.getString(PREF_CITY_NAME, "no city");
    }

    /**
     * Resets the stored coordinates location
     *
     * @param context
     */
    public static void resetLocationCoordinates(@NonNull Context context) {
        // After this, getLocationCoordinatesOWM falls back to {0.0, 0.0}; the photo coordinates
        // are left as they were.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(PREF_COORD_LAT);
        editor.remove(PREF_COORD_LONG);
        editor.apply();
    }


    /**
     * Returns true if the user has selected metric temperature display. False otherwise.
     *
     * @param c context used to get the SharedPreferences
     * @return true if metric display preferred, otherwise imperial
     */
    public static boolean isMetric(@NonNull Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Key and both unit values come from string resources, so the stored value must equal the
        // metric resource string exactly to count as metric.
        String key = c.getString(R.string.pref_units_key);
        String defaultImperial = c.getString(R.string.pref_units_imperial);
        String defaultMetric = c.getString(R.string.pref_units_metric);
        // An unset preference defaults to the imperial string, so a fresh install returns false.
        String currentUnit = prefs.getString(key, defaultImperial);
        return defaultMetric.equals(currentUnit);
    }

    /**
     * Returns the coordinates OpenWeatherMap location for this device. If it is not recorded yet, it will return
     * {0.0,0.0}
     *
     * @param context Used to access SharedPreferences
     * @return An array where the first element is the latitude and the second is the longitude
     */
    public static double[] getLocationCoordinatesOWM(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        double[] preferredCoordinates = new double[2];
        double defaultCoordinate = 0.0;
        // The default is the bits of 0.0, which decode back to 0.0, so a stored latitude of 0.0
        // and a missing one read the same.
        preferredCoordinates[0] = Double.longBitsToDouble(sp.getLong(PREF_COORD_LAT, Double.doubleToRawLongBits(defaultCoordinate)));
        preferredCoordinates[1] = Double.longBitsToDouble(sp.getLong(PREF_COORD_LONG, Double.doubleToRawLongBits(defaultCoordinate)));
        return preferredCoordinates;
    }


    public static double[] getCoordinatesPlacePhotosGmaps(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        double[] preferredCoordinates = new double[2];
        double defaultCoordinate = 0.0;
        // Same decoding and 0.0 fallback as the OpenWeatherMap getter, over the photo keys.
        preferredCoordinates[0] = Double.longBitsToDouble(sp.getLong(PREF_COORD_LAT_GMAPS_PLACE_PHOTO, Double.doubleToRawLongBits(defaultCoordinate)));
        preferredCoordinates[1] = Double.longBitsToDouble(sp.getLong(PREF_COORD_LONG_GMAPS_PLACE_PHOTO, Double.doubleToRawLongBits(defaultCoordinate)));
        return preferredCoordinates;
    }

    /**
     * Returns true if notifications are enabled in the settings
     *
     * @param context Used to access SharedPreferences
     * @return true if notifications are enabled
     */
    public static boolean areNotificationsEnabled(@NonNull Context context) {
        String displayNotificationsKey = context.getString(R.string.pref_enable_notifications_key);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so notifications stay on until the user switches the setting off.
        return sp.getBoolean(displayNotificationsKey, true);
    }

    /**
     * Returns the time the last notification was shown
     *
     * @param context Used to access SharedPreferences
     * @return epoch time in milliseconds at which the last notification was created
     */
    private static long getLastNotificationTimeInMillis(@NonNull Context context) {
        String lastNotificationKey = context.getString(R.string.pref_last_notification);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(lastNotificationKey, 0);
    }

    /**
     * Returns the elapsed time in milliseconds since the last notification
     *
     * @param context Used to access SharedPreferences
     * @return elapsed time in milliseconds since the last notification
     */
    public static long getEllapsedTimeSinceLastNotification(@NonNull Context context) {
        long lastNotificationTimeMillis = Preferences.getLastNotificationTimeInMillis(context);
        // With no saved notification time this equals the whole current epoch value, far beyond a
        // day, so the first forecast sync after install passes the one-day check in
        // SyncTask.syncWeather.
        long timeSinceLastNotification = System.currentTimeMillis() - lastNotificationTimeMillis;
        return timeSinceLastNotification;
    }

    /**
     * Saves a new time to SharedPreferences that represents the last time a notification was shown
     *
     * @param context Used to access SharedPreferences
     * @param timeOfNotification Time of the last notification, in milliseconds
     */
    public static void saveLastNotificationTime(@NonNull Context context, long timeOfNotification) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        String lastNotificationKey = context.getString(R.string.pref_last_notification);
        editor.putLong(lastNotificationKey, timeOfNotification);
        editor.apply();
    }

    /**
     * SyncTask.syncWeather_for_now calls this only after a current-weather row was actually
     * inserted.
     */
    public static void saveLastSyncWeatherNowTime(@NonNull Context context, long timestampMillis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        String lastSyncNowKey = context.getString(R.string.pref_last_sync_now);
        editor.putLong(lastSyncNowKey, timestampMillis);
        editor.apply();
    }

    public static long getLastSyncWeatherNowTimeInMillis(@NonNull Context context) {
        String lastSyncNowKey = context.getString(R.string.pref_last_sync_now);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other timestamps, the default is the current time, so with nothing saved the
        // caller sees a sync that just happened.
        return sp.getLong(lastSyncNowKey, System.currentTimeMillis());
    }

    /**
     * Written by SyncTask.syncPhotosGmapsReferences only after a non-empty reference set was
     * saved.
     */
    public static void saveLastSyncPhotoRefsTimeInMillis(@NonNull Context context, long timeMillis) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(PREF_SYNC_TIME_PHOTO_REFS, timeMillis);
        editor.apply();
    }

    public static long getLastSyncPhotoRefsTimeInMillis(@NonNull Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(PREF_SYNC_TIME_PHOTO_REFS, 0);
    }


    /**
     * @param context the application context
     * @return the HashSet previously saved using savePhotosReferences. It may return null if the key was never used
     * within the application
     * @see Preferences#savePhotosReferences(Context, HashSet)
     */
    public static Set<String> getRefsPhotosGmap(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A null default means an unset key yields null, not an empty set, so callers must check
        // before iterating.
        return sp.getStringSet(PREF_PHOTOS_GMAPS_REF_SET_KEY, null);
    }

    /**
     * Saves the HashSet which contains the photo references obtained from the Google Places API.
     *
     * @param context the application context
     * @param set     the set which contains all the photos ref path. It cannot be null!
     */
    public static void savePhotosReferences(@NonNull Context context, @NonNull HashSet<String> set) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Replaces the whole stored set; references from earlier saves are not merged in.
        editor.putStringSet(PREF_PHOTOS_GMAPS_REF_SET_KEY, set);
        editor.apply();
    }

    /**
     * @param context
     * @param cityName the  address_components of the city from Google Maps
     */
    public static void saveCityLocalNameGmaps(@NonNull Context context, String cityName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Literal key kept apart from PREF_CITY_NAME, so the Google Maps name and the
        // OpenWeatherMap name coexist.
        editor.putString("long_name_gmaps", cityName);
        editor.apply();
    }

    public static @Nullable
    String getCityLocalNameGmap(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when saveCityLocalNameGmaps never ran, hence @Nullable on the return type.
        return sp.getString("long_name_gmaps", null);
    }

    /**
     * @param context the application context
     * @param name    the name of the layer on the map
     */
    public static void savePrefMapLayerName(@NonNull Context context, @NonNull String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as given; getPrefMapLayerName falls back to "precipitation_new" only when nothing
        // was ever saved.
        editor.putString("layer_name", name);
        editor.apply();
    }


    /**
     * @param context the application context
     * @return "precipitation_new" if not available or the layer name stored
     */
    public static String getPrefMapLayerName(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("layer_name", "precipitation_new");
    }

    /**
     * The int is stored without a range check, so getPrefMapType returns exactly what was saved,
     * or 0 if nothing was.
     */
    public static void savePrefMapType(@NonNull Context context, int mapType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("pref_map_type", mapType);
        editor.apply();
    }


    /**
     * @param context the application context
     * @return 0 if not available or the type of map needed
     */
    public static int getPrefMapType(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("pref_map_type", 0);
    }
}

/*
 * Turns the JSON replies of the weather service and of the places details service into the values
 * the app stores. getDataNow builds one current-weather row, and getData builds one forecast row
 * per day of the list. Both return null when the reply carries an error code. getData and
 * getRefsPhotosGmap also write to Preferences: the city's coordinates and name, and the place's
 * coordinates and local city name. A required field missing from a reply throws JSONException to
 * the caller, while wind direction and the place's address components and photos may be absent.
 */
package com.privotra.android.sunshine.util;

import android.content.ContentValues;
import android.content.Context;

import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.data.WeatherContract.WeatherEntry;
import com.privotra.android.sunshine.data.WeatherContract.WeatherEntryNow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;

/**
 * Parses the replies of the weather service (current weather, daily forecast) and of the places
 * service (place details) into what the app stores.
 */
public final class JsonUtils {

    private static final String TAG = LogUtils.makeLogTag(JsonUtils.class);

    /**
     * @return the current weather as one row of WeatherEntryNow (date in ms, sunrise and sunset in
     * s), or null when the reply is an error
     */
    public static ContentValues getDataNow(String json) throws JSONException {
        JSONObject now = new JSONObject(json);
        // An error reply still parses as JSON, so it is caught by its code before any field is
        // read; otherwise getJSONArray would throw on the missing weather array.
        if (isError(now)) {
            return null;
        }
        // Only the first weather entry is kept, and an empty array throws JSONException.
        JSONObject weather = now.getJSONArray("weather").getJSONObject(0);
        JSONObject main = now.getJSONObject("main");
        JSONObject wind = now.getJSONObject("wind");
        JSONObject sys = now.getJSONObject("sys");

        ContentValues values = new ContentValues();
        // The service gives seconds since the epoch and the date column holds milliseconds, e.g.
        // 1,700,000,000 s becomes 1,700,000,000,000 ms.
        values.put(WeatherEntryNow.COLUMN_DATE, now.getLong("dt") * 1000);
        values.put(WeatherEntryNow.COLUMN_WEATHER_ID, weather.getInt("id"));
        values.put(WeatherEntryNow.COLUMN_DESCRIPTION, weather.getString("description"));
        values.put(WeatherEntryNow.COLUMN_ICON_ID, weather.getString("icon"));
        values.put(WeatherEntryNow.COLUMN_TEMP, main.getDouble("temp"));
        values.put(WeatherEntryNow.COLUMN_PRESSURE, main.getDouble("pressure"));
        values.put(WeatherEntryNow.COLUMN_HUMIDITY, main.getDouble("humidity"));
        values.put(WeatherEntryNow.COLUMN_WIND_SPEED, wind.getDouble("speed"));
        // A missing wind direction is stored as 0 rather than failing, since the column is NOT
        // NULL.
        values.put(WeatherEntryNow.COLUMN_WIND_DEG, wind.optDouble("deg", 0));
        // Sunrise and sunset stay in seconds, unlike the date.
        values.put(WeatherEntryNow.COLUMN_SUNRISE, sys.getLong("sunrise"));
        values.put(WeatherEntryNow.COLUMN_SUNSET, sys.getLong("sunset"));
        return values;
    }

    /**
     * Saves the city's coordinates and name.
     *
     * @return one row of WeatherEntry a day (date in ms), or null when the reply is an error
     */
    public static ContentValues[] getData(Context context, String json) throws JSONException {
        JSONObject forecast = new JSONObject(json);
        if (isError(forecast)) {
            return null;
        }
        JSONObject city = forecast.getJSONObject("city");
        JSONObject coord = city.getJSONObject("coord");
        // Saved before the days are read, so the coordinates and name are kept even if a later day
        // entry fails to parse.
        Preferences.setLocationCoordOWM(context, coord.getDouble("lat"), coord.getDouble("lon"));
        Preferences.setCityName(context, city.getString("name"));

        JSONArray days = forecast.getJSONArray("list");
        // One row per list entry, in the reply's order; an empty list gives an empty array, not
        // null.
        ContentValues[] values = new ContentValues[days.length()];
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            JSONObject temp = day.getJSONObject("temp");
            JSONObject weather = day.getJSONArray("weather").getJSONObject(0);

            ContentValues dayValues = new ContentValues();
            dayValues.put(WeatherEntry.COLUMN_DATE, day.getLong("dt") * 1000);
            dayValues.put(WeatherEntry.COLUMN_MAX_TEMP, temp.getDouble("max"));
            dayValues.put(WeatherEntry.COLUMN_MIN_TEMP, temp.getDouble("min"));
            dayValues.put(WeatherEntry.COLUMN_WEATHER_ID, weather.getInt("id"));
            dayValues.put(WeatherEntry.COLUMN_DESCRIPTION, weather.getString("description"));
            // Wind speed, humidity and pressure sit on the day object itself, not under nested
            // objects as in the current weather reply.
            dayValues.put(WeatherEntry.COLUMN_WIND_SPEED, day.getDouble("speed"));
            dayValues.put(WeatherEntry.COLUMN_DEGREES, day.optDouble("deg", 0));
            dayValues.put(WeatherEntry.COLUMN_HUMIDITY, day.getDouble("humidity"));
            dayValues.put(WeatherEntry.COLUMN_PRESSURE, day.getDouble("pressure"));
            values[i] = dayValues;
        }
        return values;
    }

    /* The weather service marks an error with a "cod" other than 200 */
    private static boolean isError(JSONObject reply) {
        // A reply without cod counts as success. optInt also reads a numeric string, so "404"
        // gives 404 and is an error, and a non-numeric cod reads as 0, which is an error too.
        if (reply.has("cod") && reply.optInt("cod") != 200) {
            LogUtils.LOGE(TAG, "weather error " + reply.optString("message"));
            return true;
        }
        return false;
    }

    /**
     * Saves the place's coordinates and local city name.
     *
     * @return the references of the place's photos, or null when the reply is an error
     */
    public static HashSet<String> getRefsPhotosGmap(Context context, String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        // Place details signal errors by status instead of cod; anything but OK, including a
        // missing status read as an empty string, returns null.
        if (!"OK".equals(details.optString("status"))) {
            LogUtils.LOGE(TAG, "place details error " + details.optString("status"));
            return null;
        }
        JSONObject place = details.getJSONObject("result");
        JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
        // Places names the longitude lng where the weather service uses lon.
        Preferences.saveCoordPlacePhotosGmaps(context, location.getDouble("lat"), location.getDouble("lng"));

        JSONArray components = place.optJSONArray("address_components");
        for (int i = 0; components != null && i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            // The types array is matched as text, which finds "locality" without a second loop; if
            // several components match, the last one saved wins.
            if (component.getJSONArray("types").toString().contains("\"locality\"")) {
                Preferences.saveCityLocalNameGmaps(context, component.getString("long_name"));
            }
        }

        // A set, so a reference repeated in the reply is kept once; an absent photos array gives
        // an empty set, not null.
        HashSet<String> refs = new HashSet<>();
        JSONArray photos = place.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            refs.add(photos.getJSONObject(i).getString("photo_reference"));
        }
        return refs;
    }
}

/*
 * Checks the rules under the syncs and the cards without any server: JSON replies turned into
 * ContentValues and preferences, friendly dates, photo-reference age, and wind and temperature
 * text under the units preference. Several asserts rely on each test's preferences starting unset,
 * such as the "no city" default and photo references counting as old.
 */
package com.privotra.android.sunshine.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privotra.android.sunshine.R;
import com.privotra.android.sunshine.data.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the syncs and the cards rest on: parsing, dates, units. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One day, 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorRepliesParseToNullAndSaveNothing() throws Exception {
        // Error replies (cod 404, status NOT_FOUND) must parse to null, and the next two asserts
        // check they wrote nothing: the city name keeps its "no city" default and the local name
        // stays null.
        assertNull(JsonUtils.getDataNow("{\"cod\":\"404\",\"message\":\"city not found\"}"));
        assertNull(JsonUtils.getData(context, "{\"cod\":\"404\",\"message\":\"city not found\"}"));
        assertNull(JsonUtils.getRefsPhotosGmap(context, "{\"status\":\"NOT_FOUND\"}"));
        assertEquals("no city", Preferences.getCityNameOWM(context));
        assertNull(Preferences.getCityLocalNameGmap(context));
    }

    @Test
    public void forecastDaysKeepTheirOrderAndMillisecondDates() throws Exception {
        // Single quotes keep the template readable and become double quotes after formatting; %d
        // takes dt and the weather id, %s the temperatures.
        String day = "{'dt':%d,'temp':{'min':%s,'max':%s},'pressure':1000,'humidity':50,"
                + "'weather':[{'id':%d,'description':'d'}],'speed':1,'deg':90}";
        String json = ("{'cod':'200','city':{'name':'X','coord':{'lat':1.5,'lon':2.5}},'list':["
                + String.format(Locale.US, day, 100, "10.0", "20.0", 800) + ","
                + String.format(Locale.US, day, 200, "11.0", "21.0", 500) + "]}").replace('\'', '"');

        android.content.ContentValues[] days = JsonUtils.getData(context, json);
        assertEquals(2, days.length);
        // dt 200 in seconds becomes date 200000 in milliseconds (× 1000), and the second day stays
        // at index 1, so input order is kept.
        assertEquals(200000L, (long) days[1].getAsLong("date"));
        assertEquals(21.0, days[1].getAsDouble("max"), 0);
        assertEquals(11.0, days[1].getAsDouble("min"), 0);
        assertEquals(500, (int) days[1].getAsInteger("weather_id"));
        assertEquals(1.5, Preferences.getLocationCoordinatesOWM(context)[0], 0);
    }

    @Test
    public void friendlyDatesCountDaysInTheCity() {
        long now = System.currentTimeMillis();
        // Expected day names are formatted in US/Eastern, so the friendly date must count days in
        // that zone, not the JVM's.
        SimpleDateFormat cityFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        cityFormat.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        assertEquals("Today", DateUtils.getFriendlyDateString(context, now, false));
        assertEquals("Tomorrow", DateUtils.getFriendlyDateString(context, now + DAY, false));
        // Three days ahead gives a weekday name; eight days ahead switches to the "EEE, MMM d"
        // form.
        assertEquals(cityFormat.format(now + 3 * DAY), DateUtils.getFriendlyDateString(context, now + 3 * DAY, false));
        cityFormat.applyPattern("EEE, MMM d");
        assertEquals(cityFormat.format(now + 8 * DAY), DateUtils.getFriendlyDateString(context, now + 8 * DAY, false));
        // The normalized date is a multiple of DAY, a UTC midnight, less than one day before now.
        assertEquals(0, DateUtils.getNormalizedUtcDateForToday() % DAY);
        assertTrue(now - DateUtils.getNormalizedUtcDateForToday() < DAY);
    }

    @Test
    public void photoReferencesAreOldAfterADay() {
        assertTrue(DateUtils.areOldPhotoRefs(context));
        // A sync one minute short of a day ago is not old yet, while with nothing saved the
        // references count as old.
        Preferences.saveLastSyncPhotoRefsTimeInMillis(context, System.currentTimeMillis() - DAY + 60000);
        assertFalse(DateUtils.areOldPhotoRefs(context));
    }

    @Test
    public void windNamesItsSectorInTheChosenUnits() {
        // 10 shows as 22 mph (10 × 2.237 = 22.4), so the speed is taken in m/s; 22.5° is a sector
        // boundary and falls to NE, while 359° is still N.
        assertEquals("22 mph N", Utils.getFormattedWind(context, 10, 359));
        assertEquals("22 mph NE", Utils.getFormattedWind(context, 10, 22.5f));
        assertEquals("22 mph S", Utils.getFormattedWind(context, 10, 180));
        // Imperial by default: 21.6 × 1.8 + 32 = 70.9, shown as 71, and 11.4 gives 52.5, shown as
        // 53.
        assertEquals("71° / 53°", Utils.formatHighLows(context, 21.6, 11.4));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_units_key), context.getString(R.string.pref_units_metric)).apply();
        // In metric, 10 m/s × 3.6 = 36 km/h and 300° is NW; 21.4 rounds to 21°.
        assertEquals("36 km/h NW", Utils.getFormattedWind(context, 10, 300));
        assertEquals("21°", Utils.formatTemperature(context, 21.4));
    }
}

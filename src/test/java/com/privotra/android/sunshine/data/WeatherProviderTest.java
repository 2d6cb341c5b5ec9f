/*
 * Exercises the weather content provider through the application's ContentResolver under
 * Robolectric: a bulk insert, a filtered and sorted query, a delete and the change notifications
 * they send, then a path the provider does not know. The delete count of 3 presumes the table
 * starts each test empty.
 */
package com.privotra.android.sunshine.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.privotra.android.sunshine.data.WeatherContract.WeatherEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds one complete daily row where only date and max vary; min is derived as max - 5, so
     * day(2, 20) gives min 15 and max 20.
     */
    private static ContentValues day(long date, double max) {
        ContentValues values = new ContentValues();
        values.put(WeatherEntry.COLUMN_DATE, date);
        values.put(WeatherEntry.COLUMN_WEATHER_ID, 800);
        values.put(WeatherEntry.COLUMN_MIN_TEMP, max - 5);
        values.put(WeatherEntry.COLUMN_MAX_TEMP, max);
        values.put(WeatherEntry.COLUMN_HUMIDITY, 50);
        values.put(WeatherEntry.COLUMN_PRESSURE, 1000);
        values.put(WeatherEntry.COLUMN_WIND_SPEED, 1);
        values.put(WeatherEntry.COLUMN_DEGREES, 90);
        return values;
    }

    @Test
    public void bulkInsertQueryAndDeleteNotifyTheUri() {
        final List<Uri> changed = new ArrayList<>();
        // With notifyForDescendants true, changes on child URIs of CONTENT_URI count too; a null
        // handler makes onChange run on the notifying thread, so the list is filled before the
        // asserts.
        resolver.registerContentObserver(WeatherEntry.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        });

        // Rows go in out of date order (3, 1, 2) so that the sorted query below proves the
        // ordering.
        assertEquals(3, resolver.bulkInsert(WeatherEntry.CONTENT_URI, new ContentValues[]{day(3, 30), day(1, 10), day(2, 20)}));
        // "date >= 2" keeps dates 2 and 3; sorted by date ascending, the first row is date 2 with
        // max 20.
        Cursor cursor = resolver.query(WeatherEntry.CONTENT_URI, new String[]{WeatherEntry.COLUMN_MAX_TEMP},
                WeatherEntry.COLUMN_DATE + " >= 2", null, WeatherEntry.COLUMN_DATE);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(20, cursor.getDouble(0), 0);

        assertEquals(3, resolver.delete(WeatherEntry.CONTENT_URI, null, null));
        assertEquals(0, resolver.query(WeatherEntry.CONTENT_URI, null, null, null, null).getCount());
        // Exactly two notifications are expected, one for the whole bulk insert and one for the
        // delete; the queries add none.
        assertEquals(2, changed.size());
    }

    @Test
    public void unknownUriIsRefused() {
        try {
            // fail() is reached only if the query returns instead of throwing
            // UnsupportedOperationException.
            resolver.query(Uri.parse("content://" + WeatherContract.CONTENT_AUTHORITY + "/other"), null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}

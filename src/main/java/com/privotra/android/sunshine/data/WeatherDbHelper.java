/*
 * Creates and upgrades the SQLite database behind the weather provider: one table of daily
 * forecast rows and one of current weather rows, each keyed by an autoincrement id. Every measured
 * column is NOT NULL, so a row missing one fails to insert; only the description, and for the
 * current weather the icon id, may be null. An upgrade drops both tables and builds them again, so
 * cached weather is lost until the next sync writes it back.
 */
package com.privotra.android.sunshine.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privotra.android.sunshine.data.WeatherContract.WeatherEntry;
import com.privotra.android.sunshine.data.WeatherContract.WeatherEntryNow;

/**
 * Creates the database of the two weather tables: the daily forecast and the current weather.
 */
public class WeatherDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "weather.db";
    /**
     * Raising this number makes the helper run onUpgrade on databases created with the old
     * version.
     */
    private static final int DATABASE_VERSION = 1;

    public WeatherDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + WeatherEntry.TABLE_NAME + " ("
                + WeatherEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + WeatherEntry.COLUMN_DATE + " INTEGER NOT NULL, "
                + WeatherEntry.COLUMN_WEATHER_ID + " INTEGER NOT NULL, "
                + WeatherEntry.COLUMN_DESCRIPTION + " TEXT, "
                + WeatherEntry.COLUMN_MIN_TEMP + " REAL NOT NULL, "
                + WeatherEntry.COLUMN_MAX_TEMP + " REAL NOT NULL, "
                + WeatherEntry.COLUMN_HUMIDITY + " REAL NOT NULL, "
                + WeatherEntry.COLUMN_PRESSURE + " REAL NOT NULL, "
                + WeatherEntry.COLUMN_WIND_SPEED + " REAL NOT NULL, "
                + WeatherEntry.COLUMN_DEGREES + " REAL NOT NULL)");
        // Sunrise and sunset are INTEGER seconds, while the date column holds milliseconds, as
        // JsonUtils writes them.
        db.execSQL("CREATE TABLE " + WeatherEntryNow.TABLE_NAME + " ("
                + WeatherEntryNow._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + WeatherEntryNow.COLUMN_DATE + " INTEGER NOT NULL, "
                + WeatherEntryNow.COLUMN_WEATHER_ID + " INTEGER NOT NULL, "
                + WeatherEntryNow.COLUMN_DESCRIPTION + " TEXT, "
                + WeatherEntryNow.COLUMN_ICON_ID + " TEXT, "
                + WeatherEntryNow.COLUMN_TEMP + " REAL NOT NULL, "
                + WeatherEntryNow.COLUMN_PRESSURE + " REAL NOT NULL, "
                + WeatherEntryNow.COLUMN_HUMIDITY + " REAL NOT NULL, "
                + WeatherEntryNow.COLUMN_WIND_SPEED + " REAL NOT NULL, "
                + WeatherEntryNow.COLUMN_WIND_DEG + " REAL NOT NULL, "
                + WeatherEntryNow.COLUMN_SUNRISE + " INTEGER NOT NULL, "
                + WeatherEntryNow.COLUMN_SUNSET + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped before onCreate, since its CREATE TABLE has no IF NOT EXISTS and
        // would fail on a table still present.
        db.execSQL("DROP TABLE IF EXISTS " + WeatherEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + WeatherEntryNow.TABLE_NAME);
        onCreate(db);
    }
}

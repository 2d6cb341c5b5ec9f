/*
 * Exposes the two weather tables through a content provider. A URI matcher maps each of the two
 * content URIs to its table, and any other URI makes query, bulkInsert and delete throw. Queries
 * run on the helper's readable database and register the cursor for notifications on the query
 * URI. bulkInsert and delete notify that URI only when rows changed, which makes watching loaders
 * reload. Single insert and update are refused, so writers go through bulkInsert.
 */
package com.privotra.android.sunshine.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Serves the two tables of WeatherContract: query, delete and bulkInsert, each notifying the URI
 * so that the screen reloads.
 */
public class WeatherProvider extends ContentProvider {

    private static final int CODE_WEATHER = 100;
    private static final int CODE_WEATHER_NOW = 200;
    /**
     * NO_MATCH makes an unknown URI match -1, which tableOf turns into an exception.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_WEATHER, CODE_WEATHER);
        uriMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_WEATHER_NOW, CODE_WEATHER_NOW);
    }

    private WeatherDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new WeatherDbHelper(getContext());
        // Building the helper does not open the database; the first getReadableDatabase or
        // getWritableDatabase call does.
        return true;
    }

    private static String tableOf(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CODE_WEATHER:
                return WeatherContract.WeatherEntry.TABLE_NAME;
            case CODE_WEATHER_NOW:
                return WeatherContract.WeatherEntryNow.TABLE_NAME;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(tableOf(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Without this the cursor would not hear notifyChange from bulkInsert or delete, and the
        // loaders would keep stale rows.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        String table = tableOf(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsInserted = 0;
        // One transaction covers all rows, so a 14-day forecast is committed together; an
        // exception from any insert skips setTransactionSuccessful and rolls back every row.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // insert returns -1 for a failed row, such as one missing a NOT NULL column; that
                // row is skipped and not counted, but the others still commit.
                if (db.insert(table, null, value) != -1) {
                    rowsInserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Only a change with rows notifies, so an empty array causes no reload.
        if (rowsInserted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsInserted;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row, and "1" makes SQLite count them
        int rowsDeleted = dbHelper.getWritableDatabase().delete(tableOf(uri),
                selection == null ? "1" : selection, selectionArgs);
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Use bulkInsert");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not used");
    }
}

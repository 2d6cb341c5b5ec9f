/*
 * Shows the forecast list. Two cursor loaders feed the shared Adapter: one reads the forecast rows
 * from today on, sorted by date, and the other reads the whole current-weather table. The adapter
 * reads columns by the indices the two projections fix. Each forecast load also sets the title to
 * the saved city name. onCreate starts the syncs after registering the loaders, and onResume syncs
 * the current weather again when it is older than an hour. Pause, stop and destroy are passed on
 * to the adapter, and the interstitial is one static object shared by every caller.
 */
package com.privotra.android.sunshine;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.data.WeatherContract.WeatherEntry;
import com.privotra.android.sunshine.data.WeatherContract.WeatherEntryNow;
import com.privotra.android.sunshine.sync.SyncUtils;
import com.privotra.android.sunshine.util.LogUtils;
import com.privotra.android.sunshine.util.Utils;

import java.util.concurrent.TimeUnit;

/**
 * The list screen: loads the forecast and the current weather from the provider into Adapter,
 * starts the syncs, and shows the banner.
 */
public class MainActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        Adapter.AdapterOnClickHandler {

    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);
    /* On resume, a current weather older than this is synced again */
    private static final long MAX_AGE_WEATHER_NOW = TimeUnit.HOURS.toMillis(1);
    /**
     * The two ids only have to differ: onCreateLoader, onLoadFinished and onLoaderReset send every
     * id other than ID_NOW_LOADER to the forecast.
     */
    private static final int ID_FORECAST_LOADER = 44;
    private static final int ID_NOW_LOADER = 45;

    /* Column order as Adapter reads the forecast by index */
    private static final String[] FORECAST_PROJECTION = {
            WeatherEntry.COLUMN_DATE,
            WeatherEntry.COLUMN_MAX_TEMP,
            WeatherEntry.COLUMN_MIN_TEMP,
            WeatherEntry.COLUMN_WEATHER_ID,
            WeatherEntry.COLUMN_DESCRIPTION,
            WeatherEntry.COLUMN_WIND_SPEED,
            WeatherEntry.COLUMN_DEGREES,
            WeatherEntry.COLUMN_HUMIDITY,
            WeatherEntry.COLUMN_PRESSURE
    };

    /* Column order as Adapter reads the current weather by index */
    private static final String[] NOW_PROJECTION = {
            WeatherEntryNow.COLUMN_DATE,
            WeatherEntryNow.COLUMN_DESCRIPTION,
            WeatherEntryNow.COLUMN_ICON_ID,
            WeatherEntryNow.COLUMN_TEMP,
            WeatherEntryNow.COLUMN_PRESSURE,
            WeatherEntryNow.COLUMN_HUMIDITY,
            WeatherEntryNow.COLUMN_WIND_SPEED,
            WeatherEntryNow.COLUMN_WIND_DEG,
            WeatherEntryNow.COLUMN_WEATHER_ID,
            WeatherEntryNow.COLUMN_SUNRISE,
            WeatherEntryNow.COLUMN_SUNSET
    };

    /**
     * Static, so one interstitial and its loaded state outlive any single activity; it is built
     * from the application context, so it holds no activity.
     */
    private static InterstitialAd interstitialAd;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView recyclerView = findViewById(R.id.recyclerview_forecast);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before initLoader, because a loader that already holds data may
        // call onLoadFinished at once, and that uses adapter.
        adapter = new Adapter(this, this);
        recyclerView.setAdapter(adapter);

        AdView adView = findViewById(R.id.adView);
        adView.setAdUnitId(Utils.getBannerID(this));
        adView.loadAd(new AdRequest.Builder().build());

        // initLoader reuses a loader that survived a configuration change, so its cursor is handed
        // back without a new query.
        getSupportLoaderManager().initLoader(ID_FORECAST_LOADER, null, this);
        getSupportLoaderManager().initLoader(ID_NOW_LOADER, null, this);

        SyncUtils.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With MAX_AGE_WEATHER_NOW at one hour, a current weather synced two hours ago counts as
        // old and starts an immediate sync; the new row reaches the screen through the now loader.
        if (Utils.isOldWeatherNow(this, MAX_AGE_WEATHER_NOW)) {
            SyncUtils.startImmediateSyncNow(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter follows each lifecycle step after super; the screen test expects a playing
        // sound to stop on pause.
        adapter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.onDestroy();
    }

    /**
     * Shows the interstitial when one is loaded, else asks for one.
     */
    static void loadOrShowInterstitial(Context context) {
        // Built on first use only, so later calls from any screen reuse the same ad object rather
        // than creating a new one each time.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context.getApplicationContext());
            interstitialAd.setAdUnitId(Utils.getIntID(context));
        }
        // The first call only asks for an ad, and a later call shows it once it has loaded; a call
        // made while it is still loading asks again.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The current weather is read whole, with no selection or order; every other id gets the
        // forecast from today onwards in ascending date.
        if (id == ID_NOW_LOADER) {
            return new CursorLoader(this, WeatherEntryNow.CONTENT_URI, NOW_PROJECTION, null, null, null);
        }
        return new CursorLoader(this, WeatherEntry.CONTENT_URI, FORECAST_PROJECTION,
                WeatherEntry.getSqlSelectForTodayOnwards(), null, WeatherEntry.COLUMN_DATE + " ASC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_NOW_LOADER) {
            adapter.swapCursorNow(data);
        } else {
            adapter.swapCursor(data);
            // The city name is written to Preferences when a forecast reply is parsed, so it is
            // read again on each forecast load rather than once in onCreate.
            setTitle(Preferences.getCityNameOWM(this));
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Null cursors make the adapter drop the old ones before the loader closes them.
        if (loader.getId() == ID_NOW_LOADER) {
            adapter.swapCursorNow(null);
        } else {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks reaching the activity are only logged.
        LogUtils.LOGD(TAG, "click on " + view);
    }
}

/*
 * Builds the request URLs for the weather service and the places service and downloads a reply as
 * one string. Both weather URLs go through buildOwmUrl, which adds the city id, metric units and
 * the app id, so the current weather and the forecast always name the same city. The places URLs
 * carry the key from resources. Every builder returns null when the result is not a valid URL, and
 * getResponseFromHttpUrl reads the whole body before disconnecting.
 */
package com.privotra.android.sunshine.util;

import android.content.Context;
import android.net.Uri;

import com.privotra.android.sunshine.City;
import com.privotra.android.sunshine.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

/**
 * Builds the URLs of the weather and places services and reads their replies. The weather is asked
 * in metric units: the app stores Celsius and m/s.
 */
public final class NetworkUtils {

    private static final String TAG = LogUtils.makeLogTag(NetworkUtils.class);

    private static final String OWM_BASE_URL = "https://api.openweathermap.org/data/2.5/";
    private static final String OWM_APP_ID = "YOUR_OWM_APP_ID";
    private static final String PLACES_BASE_URL = "https://maps.googleapis.com/maps/api/place/";
    private static final int FORECAST_DAYS = 14;
    private static final int PHOTO_MAX_WIDTH = 800;

    public static URL getUrlForNow_ID(Context context) {
        // The context is unused here; the city comes from City.OWM_ID.
        return buildOwmUrl(Uri.parse(OWM_BASE_URL + "weather").buildUpon());
    }

    public static URL getUrl_ID_forecast_14(Context context) {
        // cnt asks for FORECAST_DAYS daily entries, 14, which JsonUtils.getData turns into 14
        // rows.
        return buildOwmUrl(Uri.parse(OWM_BASE_URL + "forecast/daily").buildUpon()
                .appendQueryParameter("cnt", String.valueOf(FORECAST_DAYS)));
    }

    private static URL buildOwmUrl(Uri.Builder builder) {
        // These parameters follow any the caller added, so the forecast URL reads
        // daily?cnt=14&id=…&units=metric&appid=….
        Uri uri = builder.appendQueryParameter("id", String.valueOf(City.OWM_ID))
                .appendQueryParameter("units", "metric")
                .appendQueryParameter("appid", OWM_APP_ID)
                .build();
        return toUrl(uri);
    }

    /**
     * @return the URL of the place details, which hold the place's photo references
     */
    public static URL getUrlForRefsPlacePhotosGmaps(Context context, String placeId) {
        Uri uri = Uri.parse(PLACES_BASE_URL + "details/json").buildUpon()
                .appendQueryParameter("placeid", placeId)
                .appendQueryParameter("key", context.getString(R.string.google_maps_key))
                .build();
        return toUrl(uri);
    }

    public static URL buildPhotoGmapUrl(String photoReference, Context context) {
        Uri uri = Uri.parse(PLACES_BASE_URL + "photo").buildUpon()
                .appendQueryParameter("maxwidth", String.valueOf(PHOTO_MAX_WIDTH))
                .appendQueryParameter("photoreference", photoReference)
                .appendQueryParameter("key", context.getString(R.string.google_maps_key))
                .build();
        return toUrl(uri);
    }

    private static URL toUrl(Uri uri) {
        try {
            // Uri has already encoded the parameters, so its string goes to URL as is; a malformed
            // one is logged and null returned, which callers must handle.
            return new URL(uri.toString());
        } catch (MalformedURLException e) {
            LogUtils.LOGE(TAG, "bad url " + uri);
            return null;
        }
    }

    /**
     * @return the whole body of the reply, or null when it is empty
     * @throws IOException on a network error or an error status
     */
    public static String getResponseFromHttpUrl(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            // getInputStream throws IOException for an HTTP error status, so an error body never
            // reaches the parser from here.
            InputStream in = urlConnection.getInputStream();
            Scanner scanner = new Scanner(in, "UTF-8");
            // \A matches only at the start of input, so the first token is the whole stream; an
            // empty body has no token and gives null.
            scanner.useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : null;
        } finally {
            // Runs even when reading fails, so the connection is released on every path.
            urlConnection.disconnect();
        }
    }
}

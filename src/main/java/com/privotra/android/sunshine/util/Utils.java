/*
 * Formats stored weather values for display in the user's units and maps OpenWeatherMap condition
 * codes and icon names to drawables. It also holds helpers for a spinning view animation,
 * hour-based ad unit ids, icon, tile and static map URLs, Firebase Storage sound paths and
 * Firebase Analytics events. Temperatures arrive in Celsius and wind in m/s, and
 * Preferences.isMetric is read on each call to pick the output unit. Every method is static;
 * buildGmapsUrl indexes the MAP_TYPES array, so its index argument must be 0 to 3.
 */
package com.privotra.android.sunshine.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.privotra.android.sunshine.City;
import com.privotra.android.sunshine.MainActivity;
import com.privotra.android.sunshine.R;
import com.privotra.android.sunshine.data.Preferences;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public final class Utils {
    private static String TAG = "Utils";
    private static final String LOG = LogUtils.makeLogTag(Utils.class);
    static final int LENGTH = "test_1".length();
    /**
     * Read by buildGmapsUrl through its index argument; the array is public and not final, so its
     * contents can be changed from outside this class.
     */
    public static String[] MAP_TYPES = {"roadmap","satellite","hybrid","terrain"};



    /**
     * Converts to Fahrenheit only when the metric preference is off, then rounds to a whole degree
     * before formatting. Math.round rounds halves upward, so -2.5 becomes -2, while 2.5 becomes 3.
     */
    public static String formatTemperature(Context context, double temperature) {

        /*
         * Data stored in Celsius by default.  If user prefers to see in Fahrenheit, convert
         * the values here.
         */
        if (!Preferences.isMetric(context)) {
            temperature = celsiusToFahrenheit(temperature);

        }

        /* For presentation, assume the user doesn't care about tenths of a degree. */
        long roundedTemperature = Math.round(temperature);

        // The rounded value is boxed as a Float, so the format resource needs a specifier that
        // accepts a float; %d would throw IllegalFormatConversionException.
        String formattedTemperature = String.format(context.getString(R.string.format_temperature), (float)roundedTemperature);

        return formattedTemperature;
    }

    public static String formatHighLows(Context context, double high, double low) {

        // formatTemperature converts and rounds once, so 21.6 °C shows as 71 °F.
        String formattedHigh = formatTemperature(context, high);
        String formattedLow = formatTemperature(context, low);

        // Both parts are already converted and rounded, giving for example "25° / 14°" in the
        // format resource's style.
        String formattedHighLow = formattedHigh + " / " + formattedLow;
        return formattedHighLow;
    }

    private static double celsiusToFahrenheit(double temperature) {
        // Worked values: 0 gives 32, 100 gives 212 and -40 gives -40.
        return (((9.0 / 5) * temperature) + 32);
    }
    public static String getFormattedWind(Context context, float windSpeed, float degrees) {
        int windFormat;
        // Input is in m/s and 3.6 converts it to km/h; e.g. 10 m/s gives 36 km/h.
        float speed = windSpeed * 3.6F;

        // Miles per hour are derived from the km/h value, so 10 m/s becomes 36 km/h and then about
        // 22.37 mph.
        if (!Preferences.isMetric(context)) {
            windFormat = R.string.format_wind_mph;
            speed = speed * 0.6213712F;


        } else {
            windFormat = R.string.format_wind_kmh;

        }
        // Each compass point covers a 45 degree sector centred on it, and north wraps around zero.
        // Any negative value or any value of 337.5 and up falls into the first branch, so 400 also
        // yields N; only NaN matches no branch and leaves the empty string.
        String direction = "";
        if (degrees >= 337.5 || degrees < 22.5)
            direction = context.getString(R.string.N);
        else if (degrees >= 22.5 && degrees < 67.5)
            direction = context.getString(R.string.NE);
        else if (degrees >= 67.5 && degrees < 112.5)
            direction = context.getString(R.string.E);
        else if (degrees >= 112.5 && degrees < 157.5)
            direction = context.getString(R.string.SE);
        else if (degrees >= 157.5 && degrees < 202.5)
            direction = context.getString(R.string.S);
        else if (degrees >= 202.5 && degrees < 247.5)
            direction = context.getString(R.string.SW);
        else if (degrees >= 247.5 && degrees < 292.5)
            direction = context.getString(R.string.W);
        else if (degrees >= 292.5 && degrees < 337.5)
            direction = context.getString(R.string.NW);





        // The format resource receives the speed as a float first and the direction string second.
        return String.format(context.getString(windFormat), speed, direction);
    }

    /**
     * Matches OpenWeatherMap icon codes exactly. Day and night codes share drawables except 01 and
     * 02, which use moon art at night. Any unknown code falls back to ic_clear, while a null name
     * throws NullPointerException because equals is called on it; NotificationUtils passes the
     * cursor's icon column straight in.
     */
    public static int getIconResourceFromOWMIconName(String iconName) {
        if(iconName.equals("01d")) return R.drawable.ic_clear;
        else
        if(iconName.equals("02d")) return R.drawable.ic_light_clouds;
        else
        if(iconName.equals("03d")) return R.drawable.ic_cloudy;
        else
        if(iconName.equals("04d")) return R.drawable.ic_cloudy;
        else
        if(iconName.equals("09d")) return R.drawable.ic_rain;
        else
        if(iconName.equals("10d")) return R.drawable.ic_light_rain;
        else
        if(iconName.equals("11d")) return R.drawable.ic_storm;
        else
        if(iconName.equals("13d")) return R.drawable.ic_snow;
        else
        if(iconName.equals("50d")) return R.drawable.ic_fog;
        else
        if(iconName.equals("01n")) return R.drawable.ic_moon;
        else
        if(iconName.equals("02n")) return R.drawable.ic_moon_clouds;
        else
        if(iconName.equals("03n")) return R.drawable.ic_cloudy;
        else
        if(iconName.equals("04n")) return R.drawable.ic_cloudy;
        else
        if(iconName.equals("09n")) return R.drawable.ic_rain;
        else
        if(iconName.equals("10n")) return R.drawable.ic_light_rain;
        else
        if(iconName.equals("11n")) return R.drawable.ic_storm;
        else
        if(iconName.equals("13n")) return R.drawable.ic_snow;
        else
        if(iconName.equals("50n")) return R.drawable.ic_fog;
        else return R.drawable.ic_clear;


    }
    /**
     * Ranges are tested top to bottom and the first match wins. The fog range stops below 761, so
     * 761, 771 and 781 reach the storm branch. Codes in gaps such as 400 or 700 are logged as
     * errors and get the storm icon.
     */
    public static int getSmallArtResourceIdForWeatherCondition(int weatherId) {

        /*
         * Based on OpenWeatherMap weather condition codes.
         */
        if (weatherId >= 200 && weatherId <= 232) {
            return R.drawable.ic_storm;
        } else if (weatherId >= 300 && weatherId <= 321) {
            return R.drawable.ic_light_rain;
        } else if (weatherId >= 500 && weatherId <= 504) {
            return R.drawable.ic_rain;
        } else if (weatherId == 511) {
            return R.drawable.ic_snow;
        } else if (weatherId >= 520 && weatherId <= 531) {
            return R.drawable.ic_rain;
        } else if (weatherId >= 600 && weatherId <= 622) {
            return R.drawable.ic_snow;
        } else if (weatherId >= 701 && weatherId < 761) {
            return R.drawable.ic_fog;
        } else if (weatherId == 761 || weatherId == 771 || weatherId == 781) {
            return R.drawable.ic_storm;
        } else if (weatherId == 800) {
            return R.drawable.ic_clear;
        } else if (weatherId == 801) {
            return R.drawable.ic_light_clouds;
        } else if (weatherId >= 802 && weatherId <= 804) {
            return R.drawable.ic_cloudy;
        } else if (weatherId >= 900 && weatherId <= 906) {
            return R.drawable.ic_storm;
        } else if (weatherId >= 958 && weatherId <= 962) {
            return R.drawable.ic_storm;
        } else if (weatherId >= 951 && weatherId <= 957) {
            return R.drawable.ic_clear;
        }

        LogUtils.LOGE(LOG, "Unknown Weather: " + weatherId);
        return R.drawable.ic_storm;
    }

    /**
     * Helper method to provide the art resource id according to the weather condition id returned
     * by the OpenWeatherMap call.
     *
     * @param weatherId from OpenWeatherMap API response
     * @return resource id for the corresponding art; the storm art if no relation is found.
     */
    static int getLargeArtResourceIdForWeatherCondition(int weatherId) {

        /*
         * Based on OpenWeatherMap weather condition codes.
         */
        if (weatherId >= 200 && weatherId <= 232) {
            return R.drawable.art_storm;
        } else if (weatherId >= 300 && weatherId <= 321) {
            return R.drawable.art_light_rain;
        } else if (weatherId >= 500 && weatherId <= 504) {
            return R.drawable.art_rain;
        } else if (weatherId == 511) {
            return R.drawable.art_snow;
        } else if (weatherId >= 520 && weatherId <= 531) {
            return R.drawable.art_rain;
        } else if (weatherId >= 600 && weatherId <= 622) {
            return R.drawable.art_snow;
        } else if (weatherId >= 701 && weatherId < 761) {
            return R.drawable.art_fog;
        } else if (weatherId == 761 || weatherId == 771 || weatherId == 781) {
            return R.drawable.art_storm;
        } else if (weatherId == 800) {
            return R.drawable.art_clear;
        } else if (weatherId == 801) {
            return R.drawable.art_light_clouds;
        } else if (weatherId >= 802 && weatherId <= 804) {
            return R.drawable.art_clouds;
        } else if (weatherId >= 900 && weatherId <= 906) {
            return R.drawable.art_storm;
        } else if (weatherId >= 958 && weatherId <= 962) {
            return R.drawable.art_storm;
        } else if (weatherId >= 951 && weatherId <= 957) {
            return R.drawable.art_clear;
        }

        // Same fallback as the small art: unmatched codes are logged and drawn as a storm.
        LogUtils.LOGE(LOG, "Unknown Weather: " + weatherId);
        return R.drawable.art_storm;
    }
    /* Clamps the value to the range 0.3 .. 13 */
    public static float normalize(float a) {
        // For example 0.1 becomes 0.3 and 20 becomes 13. NaN fails both comparisons and is
        // returned unchanged.
        if (a < 0.3f) return 0.3f;
        else if (a > 13.0f)return 13.0f;
        else
            return a;
    }



    /**
     * Spins the view through a full turn per cycle. A deg below 180 gives a negative target, so
     * the view turns counterclockwise; otherwise it turns clockwise.
     */
    public static void rotate(final View view, float speed, float deg) {

        ValueAnimator rotate = ValueAnimator.ofFloat(0F,deg < 180? -360F:360F);
        rotate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {


                // The cast holds because the animator was built with ofFloat.
                Float value = (Float) animation.getAnimatedValue();
                view.setRotation(value);
            }
        });
        rotate.setInterpolator(new LinearInterpolator());
        // One turn lasts 6000 / speed ms, so speed 2 gives 3000 ms. Speed 0 divides to Infinity,
        // which the cast turns into Long.MAX_VALUE, and a negative speed gives a negative
        // duration, which setDuration rejects with an exception.
        rotate.setDuration((long)(6000/speed));
        // The rotation runs until the animator is cancelled.
        rotate.setRepeatCount(ValueAnimator.INFINITE);
        rotate.start();


    }
    public static String getBannerID(Context context) {
        {
            // The id is chosen by the current hour from DateUtils: hours 0, 1 and 20 read fixed
            // string resources, and every other hour uses DateUtils.getTestBannerId.
            int no = DateUtils.getHourOfDay();
            String value;
            switch (no) {
                case 0:
                    value = context.getString(R.string.banner3);
                    break;

                case 1:
                    value = context.getString(R.string.banner2);
                    break;
                case 20:
                    value = context.getString(R.string.banner1);
                    break;

                default:
                    value = DateUtils.getTestBannerId();
                    break;


            }
            return value;
        }
    }
    public static String getIntID(Context context) {
        {
            // Same hour-based selection as getBannerID, using the interstitial resources and
            // DateUtils.getTestInterstitialId.
            int no = DateUtils.getHourOfDay();
            String value;
            switch (no) {
                case 0:
                    value = context.getString(R.string.interstitial3);
                    break;

                case 1:
                    value = context.getString(R.string.interstitial2);
                    break;
                case 20:
                    value = context.getString(R.string.interstitial1);
                    break;

                default:
                    value = DateUtils.getTestInterstitialId();
                    break;


            }
            return value;
        }
    }
    public static String buildUrlIconsOWM(String icon){

        String base = "http://openweathermap.org/img/w/";
        String ext = ".png";
        // The icon code is appended as given, so "10d" yields the URL ending in "/img/w/10d.png".
        return base + icon + ext;
    }
    public static StorageReference getSoundReference(String filename) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        StorageReference dirRef = storageRef.child(City.FOLDER_COMMONS);
        // The filename is given without extension; ".m4a" is added under the City.FOLDER_COMMONS
        // directory of the default bucket.
        return dirRef.child(filename  + ".m4a");
    }
    public static boolean isOldWeatherNow(MainActivity context, long treshold) {
        long now = System.currentTimeMillis();
        long lastSync = Preferences.getLastSyncWeatherNowTimeInMillis(context);
        // Stale only when strictly more than treshold ms have passed since the last stored sync,
        // so an elapsed time exactly equal to it counts as fresh.
        return now - lastSync > treshold;


    }
    public static String getTileNumber(final double lat, final double lon, final int zoom) {
        // Converts latitude and longitude to slippy-map tile indices using the Web Mercator
        // projection. For lat 0, lon 0 and zoom 1, x is floor(0.5 * 2) = 1 and y is floor((1 - 0)
        // / 2 * 2) = 1, giving "1/1/1". Zoom must stay in 0 to 30, because 1 << 31 overflows to a
        // negative int.
        int xtile = (int)Math.floor( (lon + 180) / 360 * (1<<zoom) ) ;
        int ytile = (int)  Math.floor( (1 - Math.log( Math.tan( Math.toRadians( lat ) ) + 1 / Math.cos( Math.toRadians( lat ) ) ) / Math.PI ) / 2 * (1<<zoom) ) ;
        // Clamping keeps the edges valid: lon 180 would give x equal to 2^zoom, and latitudes near
        // the poles push y below zero or past the last row.
        if (xtile < 0)
            xtile=0;
        if (xtile >= (1<<zoom))
            xtile=((1<<zoom)-1);
        if (ytile < 0)
            ytile=0;
        if (ytile >= (1<<zoom))
            ytile=((1<<zoom)-1);
        return ("" + zoom + "/" + xtile + "/" + ytile);
    }
    public static boolean coordMatch(double[] c1, double[] c2) {
        // Each array must hold at least two elements ordered as latitude then longitude.
        LogUtils.LOGD(TAG, "OWM place of weather: " + "lat " + c1[0] + "  lng " + c1[1]);
        LogUtils.LOGD(TAG, "Gmap place of photos: " + "lat " + c2[0] + "  lng " + c2[1]);
        double dlat= Math.abs(c1[0] - c2[0]);
        double dlng = Math.abs(c1[1] - c2[1]);
        // Compares each axis separately rather than a distance: dlat 0.15 with dlng 0.19 matches,
        // but dlng 0.21 fails even if dlat is 0.
        if ((dlat > 0.2f) || (dlng > 0.2f))
            return false;
        else return true;

    }
    public static void logEventToFirebase(Context context,String id, String val) {
        Bundle params = new Bundle();
        // The id serves as both the parameter key and the suffix of the event name, so
        // NotificationUtils logs an event named "Sunshine_notification" carrying the notification
        // text.
        params.putString(id, val);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("Sunshine" + "_" + id, params);
    }
    public static String buildGmapsUrl(Context context, int index, double[] coord) {

        // getDimension returns pixels as a float, and the cast truncates any fraction.
        int w = (int)context.getResources().getDimension(R.dimen.map_width);
        int h = (int)context.getResources().getDimension(R.dimen.map_height);
        String lat = Double.toString(coord[0]);

        String lng = Double.toString(coord[1]);

        // The coordinates are written unencoded through Double.toString, and an index outside 0 to
        // 3 throws ArrayIndexOutOfBoundsException when MAP_TYPES is read.
        StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/staticmap?");
        sb.append("center=" + lat + "," + lng + "&");
        sb.append("markers=" + lat + "," + lng + "&");
        sb.append("zoom=" + String.valueOf(11) + "&");
        sb.append("size=" + String.valueOf(w) + "x" + String.valueOf(h) + "&");
        sb.append("maptype=" + MAP_TYPES[index] + "&");
        // The key must stay the last parameter, because the log line below cuts the URL at the
        // last "&key=".
        sb.append("key=" + context.getString(R.string.google_maps_key));
        /* The API key is left out of the log */
        LogUtils.LOGD(TAG, "gmap url tile " + sb.substring(0, sb.lastIndexOf("&key=")));
        return sb.toString();
    }
}

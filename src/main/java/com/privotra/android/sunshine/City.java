/*
 * Holds the fixed settings for the one city this build targets: time zone, map place id and zoom,
 * OpenWeatherMap city id, and the country, state and city strings that WeatherContract joins into
 * the content authority.
 */
package com.privotra.android.sunshine;

public class City {
    static final String PHOTOS_TYPE = ".jpg";

    /*
        Time Zone ID
     */
    public static final String TIME_ZONE = "US/Eastern";          // FL
    static final String GMAPS_ID = "ChIJZeB2GTQF2YgRKyApkbWwB4k"; // Coral Springs, Florida, United States
    public static final int ZOOM = 10;
    public static final String FOLDER_COMMONS = "COMMONS";
    public static final String STATE = "FL";
    public static final String CITY_SIMPLIF = "CoralSprings";
    public static final int OWM_ID = 4151909; // Coral Springs Open Weather Map id
    public static String COUNTRY = "US";

    /**
     * COUNTRY is not final, but the last five entries take its value once, when City is
     * initialized: "US_1" through "US_5" here.
     */
    static final String ANIMALS[] = {"bb", "leo", "pf", "fd", "gw", "go","gf","ho","bw","sq","os","cat","pm","mo","cp",
            "tiger", "as_bb", "tapir", "elephant", "eider", "blue_tit", "snowy_owl", "boar", "seal", "drom", "cameleon",
            "jag", "bald_eagle", "puma", "aligator", "beaver", "sterna", "gnat", "crane", "red_wolf", "manatee",
            "polare_bear", "arctic_fox", "sheep", "rabbit", "pr_dog", "cotton_snake", "chip_munk", "turtle", "goose",
            "ferret", "scrub", "lake", "grass", COUNTRY + "_1", COUNTRY + "_2", COUNTRY + "_3", COUNTRY + "_4", COUNTRY + "_5"};
}

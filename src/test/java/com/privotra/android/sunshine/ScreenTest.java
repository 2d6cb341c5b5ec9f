/*
 * Robolectric tests of the main screen, using context, device and helpers such as start, card,
 * text, useData and cityWith inherited from WithDevice. Each test starts MainActivity, lets time
 * and queued work advance with wait or settle, and then checks list cards by adapter position: 0
 * today, 1 the map, 2 tomorrow, 5 the city photo and 9 the animal. They cover the weather in both
 * unit systems, timed detail panels, saved map choices, photo and animal paging, sound playback
 * and its failure, the resume sync, the periodic job and the banner unit.
 */
package com.privotra.android.sunshine;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import standin.Device;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenTest extends WithDevice {

    @Test
    public void startShowsTodayAndEveryDay() {
        MainActivity activity = start();

        // With no unit preference set, temperatures show in Fahrenheit; the metric test shows the
        // same current weather as 27°.
        assertEquals("Coral Springs", activity.getTitle().toString());
        View today = card(activity, 0);
        assertEquals("81°", text(today, R.id.tempNow));
        assertEquals("clear sky", text(today, R.id.weather_description));
        assertEquals("83°", text(today, R.id.high_temperature));
        assertEquals("70°", text(today, R.id.low_temperature));
        assertEquals("ic_clear", Phone.image((ImageView) today.findViewById(R.id.weather_icon)));
        View tomorrow = card(activity, 2);
        assertEquals("Tomorrow", text(tomorrow, R.id.dateView));
        assertEquals("84°", text(tomorrow, R.id.high_temperature));
        assertEquals("72°", text(tomorrow, R.id.low_temperature));
        assertEquals("ic_light_clouds", Phone.image((ImageView) tomorrow.findViewById(R.id.weather_icon)));
        RecyclerView list = activity.findViewById(R.id.recyclerview_forecast);
        // 14 forecast days, the number NetworkUtils asks for, plus three other cards; changing
        // either changes this count.
        assertEquals(14 + 3, list.getAdapter().getItemCount());

        // Job id 0 is the periodic sync, while JobsSync's immediate work uses id 1, so the two do
        // not replace each other.
        JobInfo periodic = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertTrue(periodic.isPeriodic());
        assertTrue(periodic.isPersisted());
    }

    @Test
    public void todayShowsTheSunAndTheWeatherOfTheDataFolder() throws Exception {
        // The expected 86° matches 30.0 °C shown in Fahrenheit: 30 × 9/5 + 32 = 86.
        useData(cityWith("sunrise=00:00", "sunset=23:59", "now=500|Rain|light rain|10d|30.0|1009|88|2.0|10"));
        MainActivity activity = start();
        // The wait lets the current weather from this data replace the one first shown.
        device.wait(2000);

        View today = card(activity, 0);
        assertEquals("86°", text(today, R.id.tempNow));
        assertEquals("light rain", text(today, R.id.weather_description));
        assertEquals("00:00", text(today, R.id.sunriseTextView));
        assertEquals("23:59", text(today, R.id.sunsetTextView));
        assertEquals("http://openweathermap.org/img/w/01d.png", Phone.image((ImageView) today.findViewById(R.id.icon_sun)));
    }

    @Test
    public void tapOnTodayShowsDetailsOfNowForFiveSeconds() {
        // Imperial units again: humidity in percent, pressure in hPa and wind in mph with a
        // compass direction.
        assertDetailsForFiveSeconds(card(start(), 0), R.id.linearLayoutToday, "62 %", "1016 hPa", "9 mph E");
    }

    @Test
    public void tapOnADayShowsItsDetailsForFiveSeconds() {
        assertDetailsForFiveSeconds(card(start(), 2), R.id.linearLayoutFutureDay, "64 %", "1015 hPa", "8 mph SE");
    }

    /**
     * The values are read while the panel is shown; after five seconds of device time the panel
     * must be gone from the card.
     */
    private void assertDetailsForFiveSeconds(View card, int tapped, String humidity, String pressure, String wind) {
        card.findViewById(tapped).performClick();
        assertEquals(humidity, text(card, R.id.humidity));
        assertEquals(pressure, text(card, R.id.pressure));
        assertEquals(wind, text(card, R.id.wind_measurement));
        device.wait(5000);
        assertNull(card.findViewById(R.id.extra_details));
    }

    @Test
    public void layerAndMapTypeButtonsChangeTheMapAndAreSaved() {
        // setup runs create, start and resume, so onResume's age check runs too.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        device.settle();
        View map = card(controller.get(), 1);
        ImageView layer = map.findViewById(R.id.layerImageView);
        // Precipitation is the layer before any button is pressed.
        assertTrue(Phone.image(layer).startsWith("https://tile.openweathermap.org/map/precipitation_new/10/283/434.png"));

        map.findViewById(R.id.buttonCloudsLayer).performClick();
        device.settle();
        assertTrue(Phone.image(layer).contains("/clouds_new/"));
        assertEquals("Clouds", ShadowToast.getTextOfLatestToast());

        map.findViewById(R.id.buttonChangeMapType).performClick();
        device.settle();
        assertTrue(Phone.image((ImageView) map.findViewById(R.id.viewMap)).contains("&maptype=satellite&"));
        assertEquals("satellite", ShadowToast.getTextOfLatestToast());
        // The satellite map type is saved as 1 right after the tap.
        assertEquals(1, Preferences.getPrefMapType(context));

        // Unlike the map type, the layer is checked only after pause and stop, so it must be saved
        // by then.
        controller.pause().stop();
        assertEquals("clouds_new", Preferences.getPrefMapLayerName(context));
    }

    @Test
    public void cityPhotoIsSyncedShownAndATapShowsTheNext() {
        MainActivity activity = start();
        // The card is bound once so that its sync starts, then looked up again after the wait.
        card(activity, 5);
        device.wait(5000);   // the photo is retried after the place details sync
        ImageView photo = card(activity, 5).findViewById(R.id.imageViewCityMain);
        Set<String> refs = Preferences.getRefsPhotosGmap(context);
        // The place details in the test data hold three photo references.
        assertEquals(3, refs.size());
        String shown = Phone.image(photo);
        assertTrue(shown.startsWith("https://maps.googleapis.com/maps/api/place/photo?maxwidth=800&photoreference="));
        assertEquals(View.VISIBLE, photo.getVisibility());

        photo.performClick();
        device.settle();
        // A tap must show a different reference, which needs more than one in the set.
        assertNotEquals(shown, Phone.image(photo));
        assertEquals(View.VISIBLE, photo.getVisibility());
    }

    @Test
    public void animalTapShowsTheNextAndPlayPlaysAndPausesItsSound() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        device.settle();
        MainActivity activity = controller.get();
        View card = card(activity, 9);
        ImageView animal = card.findViewById(R.id.imageViewAnimals);
        ImageView play = card.findViewById(R.id.ic_action_play);
        // photoNo is read from the bound holder, and (first + 1) % length wraps from the last
        // animal back to the first.
        int first = ((Adapter.ViewHolderPhotoAnimals) list(activity).findViewHolderForAdapterPosition(9)).photoNo;
        animal.performClick();
        device.settle();
        String next = City.ANIMALS[(first + 1) % City.ANIMALS.length];
        assertEquals("gs://sunshine-weather.appspot.com/COMMONS/" + next + ".jpg", Phone.image(animal));
        assertEquals(View.VISIBLE, animal.getVisibility());
        if (play.getVisibility() != View.VISIBLE) {   // every other animal of stubs/data has a sound
            animal.performClick();
            device.settle();
        }
        assertEquals(View.VISIBLE, play.getVisibility());

        // Play and pause alternate on the same button.
        play.performClick();
        assertTrue(player(activity).isPlaying());
        play.performClick();
        assertFalse(player(activity).isPlaying());
        play.performClick();
        // Waiting just past the sound's length lets playback complete, after which the player has
        // stopped and the Ads log mentions the interstitial.
        device.wait(Device.SOUND_MILLIS + 100);
        assertFalse(player(activity).isPlaying());
        assertTrue(ShadowLog.getLogsForTag("Ads").toString().contains("interstitial"));
        play.performClick();
        // Pausing the activity must stop a playing sound.
        controller.pause();
        assertFalse(player(activity).isPlaying());

        controller.resume();
        MediaPlayer failed = player(activity);
        // The player's data source is made to fail on the next open, and an error is raised on the
        // current player.
        ShadowMediaPlayer.addException(shadowOf(failed).getDataSource(), new IOException("no network"));
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play.performClick();   // the sound can't be opened again: no player is left half set up
        assertNull(player(activity));
    }

    @Test
    public void animalMissingFromStorageHidesTheCard() throws Exception {
        // With no entries, the data lacks the animal, so the card hides both the picture and the
        // play button.
        useData(cityWith());
        View card = card(start(), 9);
        assertEquals(View.GONE, card.findViewById(R.id.imageViewAnimals).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.ic_action_play).getVisibility());
    }

    @Test
    public void resumeSyncsAStaleCurrentWeatherAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        device.settle();
        // A last sync two hours back is past MainActivity's one-hour limit, so pause and resume
        // must sync again and move the time into the last minute.
        Preferences.saveLastSyncWeatherNowTime(context, System.currentTimeMillis() - 2 * 3600 * 1000);
        controller.pause().resume();
        device.settle();
        assertTrue(System.currentTimeMillis() - Preferences.getLastSyncWeatherNowTimeInMillis(context) < 60000);
    }

    @Test
    public void metricUnitsWhenThePreferenceHoldsMetric() {
        // The units preference is a string under the resource key; the stored Celsius now shows as
        // is, 27° instead of 81°.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_units_key), context.getString(R.string.pref_units_metric)).apply();
        View today = card(start(), 0);
        assertEquals("27°", text(today, R.id.tempNow));
        today.findViewById(R.id.linearLayoutToday).performClick();
        assertEquals("15 km/h E", text(today, R.id.wind_measurement));
    }

    @Test
    public void bannerAsksForTheChosenAdUnit() {
        AdView banner = start().findViewById(R.id.adView);
        // The banner must carry the unit Utils picks; the not-null check rules out both sides
        // being null.
        assertEquals(Utils.getBannerID(context), banner.getAdUnitId());
        assertNotNull(banner.getAdUnitId());
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recyclerview_forecast);
    }

    private static MediaPlayer player(MainActivity activity) throws ReflectiveOperationException {
        // Reads the activity's private adapter and its private mediaPlayer field by reflection, so
        // renaming either field breaks these tests.
        Field adapterField = MainActivity.class.getDeclaredField("adapter");
        adapterField.setAccessible(true);
        Field player = Adapter.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(adapterField.get(activity));
    }
}

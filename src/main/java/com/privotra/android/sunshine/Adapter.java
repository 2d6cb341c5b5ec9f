/*
 * Feeds a RecyclerView with a weather screen built from two cursors: the daily forecast rows and
 * one current-conditions row. getItemViewType and getFakePosition place fixed slots for today, a
 * map, a city photo and an animal photo between the forecast days. onBindViewHolder sends each
 * slot to its bind method and maps forecast slots back to cursor rows. Pictures load through
 * Glide, whose callbacks hide views on failure or reveal controls on success. State shared by the
 * view holders lives in adapter fields: the chosen map layer and map type, one MediaPlayer and the
 * current sound URL. The host forwards new cursors through swapCursor and swapCursorNow, and its
 * lifecycle through onPause, onStop and onDestroy, so playback and saved preferences stay in step.
 */
package com.privotra.android.sunshine;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.privotra.android.sunshine.data.Preferences;
import com.privotra.android.sunshine.sync.SyncUtils;
import com.privotra.android.sunshine.util.DateUtils;
import com.privotra.android.sunshine.util.GlideApp;
import com.privotra.android.sunshine.util.LogUtils;
import com.privotra.android.sunshine.util.NetworkUtils;
import com.privotra.android.sunshine.util.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * {@link Adapter} exposes a list of weather forecasts
 * from a {@link Cursor} to a {@link android.support.v7.widget.RecyclerView}.
 */
public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = LogUtils.makeLogTag(Adapter.class);

    /* views */
    private static final int VIEW_TYPE_PHOTO_MAIN = 0;
    /**
     * Together with VIEW_TYPE_PHOTO_MAIN, these values are returned by getItemViewType and matched
     * in onCreateViewHolder and onBindViewHolder, so a new type needs a case in all three.
     */
    private static final int VIEW_TYPE_TODAY = 1;
    private static final int VIEW_TYPE_FUTURE_DAY = 2;
    private static final int VIEW_TYPE_MAP = 3;
    private static final int VIEW_TYPE_PHOTO_ANIMALS = 4;
    /**
     * Milliseconds an expanded details panel stays before it is removed; ViewHolderPhotoCity also
     * uses it minus one second, 4000 ms, as its retry delay for photo refs.
     */
    private static final long TIME_OF_EXTRA_DETAILS_VIEW = 5 * 1000;
    /**
     * Weather layer name shown over the map; null until the first successful map load reads it
     * from Preferences or a layer button sets it, and onStop saves it back.
     */
    private String activeLayer;

    /**
     * -1 means not yet read from Preferences; bindMapView loads it once, after which the map type
     * button cycles it through the Utils.MAP_TYPES indices.
     */
    private int activeMapType = -1;
    /**
     * One player shared by every animals holder; it is null whenever released, so each use checks
     * for null first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Download URL of the current animal's sound, set when tryLoadSound succeeds and cleared when
     * the animal changes; play taps do nothing while it is null.
     */
    private String soundUrl;
    Context context;
    /* Daily forecast rows, the first row is today */
    private Cursor cursorForecast;
    /**
     * Current-conditions row, read at position 0; may be null, in which case bindToday fills only
     * the high and low temperatures.
     */
    private Cursor cursorNow;
    /**
     * Told of every click the view holders handle, before they do their own work.
     */
    private AdapterOnClickHandler clickHandler;

    /**
     * Creates a Forecast Adapter.
     *
     */
    Adapter(@NonNull Context context, AdapterOnClickHandler clickHandler) {
        this.context = context;
        this.clickHandler = clickHandler;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        int layoutId;
        View view;

        // Each branch inflates with attachToRoot false because RecyclerView attaches the row
        // itself, and marks the row focusable.
        switch (viewType) {

            case VIEW_TYPE_PHOTO_MAIN: {
                layoutId = R.layout.list_item_photo_main;
                view = LayoutInflater.from(context).inflate(layoutId, parent, false);
                view.setFocusable(true);
                vh = new ViewHolderPhotoCity(view);
                break;
            }
            case VIEW_TYPE_TODAY: {
                layoutId = R.layout.list_item_today;
                view = LayoutInflater.from(context).inflate(layoutId, parent, false);
                view.setFocusable(true);
                vh = new ViewHolderToday(view);
                break;
            }
            case VIEW_TYPE_FUTURE_DAY: {
                layoutId = R.layout.list_item;
                view = LayoutInflater.from(context).inflate(layoutId, parent, false);
                view.setFocusable(true);
                vh = new ViewHolderFutureDay(view);
                break;
            }
            case VIEW_TYPE_MAP: {
                layoutId = R.layout.list_item_map;
                view = LayoutInflater.from(context).inflate(layoutId, parent, false);
                view.setFocusable(true);
                vh = new ViewHolderMap(view);
                break;
            }
            case VIEW_TYPE_PHOTO_ANIMALS: {
                layoutId = R.layout.list_item_photo_animals;
                view = LayoutInflater.from(context).inflate(layoutId, parent, false);
                view.setFocusable(true);
                vh = new ViewHolderPhotoAnimals(view);
                break;
            }
            default:
                // An unknown type means getItemViewType and this switch have gone out of step.
                throw new IllegalArgumentException("Invalid view type, value of " + viewType);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        // The type is recomputed from the position, so each cast below relies on getItemViewType
        // giving the same answer that chose the holder's class.
        int viewType = getItemViewType(position);

        switch (viewType) {
            /* viewType == 0 */
            case VIEW_TYPE_PHOTO_MAIN:
                bindViewPhotoCity((ViewHolderPhotoCity) vh);
                break;
            case VIEW_TYPE_TODAY:
                bindToday((ViewHolderToday) vh);
                break;
            case VIEW_TYPE_FUTURE_DAY:
                /* Forecast for rest of the days - getFakePosition(int position)
                 * maps the adapter position to the cursor row, skipping the non forecast items */
                int fakePos = getFakePosition(position);
                bindFutureDay((ViewHolderFutureDay) vh, fakePos);
                break;
            case VIEW_TYPE_MAP:
                bindMapView((ViewHolderMap) vh);
                break;
            case VIEW_TYPE_PHOTO_ANIMALS:
                bindViewAnimals((ViewHolderPhotoAnimals) vh);
                break;
            default:
                throw new IllegalArgumentException("Invalid view type, value of " + viewType);
        }
    }

    /**
     * The current drawable serves as placeholder, so the previous photo stays visible while the
     * next arrives; disk caching is off, so each load is fetched again.
     */
    private void bindViewPhotoCity(@NonNull final ViewHolderPhotoCity holder) {
        /* Load city photo */
        GlideApp.with(context)
                .load(holder.url)
                .placeholder(holder.imageViewCity.getDrawable())
                .transition(GenericTransitionOptions.with(android.R.anim.slide_in_left))
                .transforms(new CenterCrop(), new RoundedCorners(20))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Hides the image when loading fails; returning false lets Glide's own
                        // failure handling run as well.
                        holder.imageViewCity.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // Shows the image again in case an earlier failure hid it, since holders
                        // are reused.
                        holder.imageViewCity.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(holder.imageViewCity);
    }

    /**
     * Binds today's high and low temperatures from cursorForecast and the current
     * temperature, wind, description, icon and sun position from cursorNow.
     */
    private void bindToday(@NonNull final ViewHolderToday vh) {
        // Row 0 of the forecast cursor is today: column 1 is the high, column 2 the low.
        // cursorForecast is non-null here because getItemCount returns 0 without it, so nothing
        // gets bound.
        if (cursorForecast.moveToPosition(0)) {

            /* HIGH TEMPERATURE */
            double maxTemp = cursorForecast.getDouble(1);
            String maxTempS = Utils.formatTemperature(context, maxTemp);
            String highString = context.getString(R.string.a11y_high_temp, maxTempS);
            vh.highTempView.setText(maxTempS);
            vh.highTempView.setContentDescription(highString);

            /* LOW TEMPERATURE */
            double minTempD = cursorForecast.getDouble(2);
            String minTemp = Utils.formatTemperature(context, minTempD);
            String lowString = context.getString(R.string.a11y_low_temp, minTemp);
            vh.lowTempView.setText(minTemp);
            vh.lowTempView.setContentDescription(lowString);
        }

        // With no current-conditions row yet, the rest waits for swapCursorNow, which rebinds
        // position 0.
        if (cursorNow == null) {
            return;
        }

        if (cursorNow.moveToPosition(0)){
            /* TEMPERATURE NOW */
            double tempNow = cursorNow.getDouble(3);
            String tempS = Utils.formatTemperature(context, tempNow);
            vh.textViewNow.setText(tempS);
            String a11yTempNow = context.getString(R.string.a11y_temp_now, tempS);
            vh.textViewNow.setContentDescription(a11yTempNow);

            /* ROTATE MILL */
            float windSpeedNow = cursorNow.getFloat(6);
            float windDirectionNow = cursorNow.getFloat(7);
            // The mill receives the wind speed from column 6 passed through Utils.normalize, and
            // the direction from column 7.
            Utils.rotate(vh.millView, Utils.normalize(windSpeedNow), windDirectionNow);

            /* DESCRIPTION NOW */
            String descriptionNow = cursorNow.getString(1);
            String descriptionA11y = context.getString(R.string.a11y_forecast, descriptionNow);
            vh.descriptionView.setText(descriptionNow);
            vh.descriptionView.setContentDescription(descriptionA11y);

            /* ICON */
            String iconNameNow = cursorNow.getString(2);
            int iconResId = Utils.getIconResourceFromOWMIconName(iconNameNow);
            vh.iconView.setImageResource(iconResId);

            /* SUNRISE SUNSET */
            long sunriseUTCMillis = cursorNow.getLong(9);
            long sunsetUTCMillis  = cursorNow.getLong(10);
            // Columns 9 and 10 hold sunrise and sunset in seconds; multiplying by 1000 gives the
            // milliseconds that getSunRange compares with System.currentTimeMillis.
            sunriseUTCMillis *= 1000;   //convert to miliseconds
            sunsetUTCMillis *= 1000;

            // Example: with sunrise 06:00 and sunset 20:00, the result is 1 from 03:00 until
            // 21:00, so the sun shows; outside that window the layout is hidden.
            int whereIsSun = getSunRange(sunriseUTCMillis, sunsetUTCMillis);

            if (whereIsSun == 1) { //Position the sun here
                vh.sunriseLayout.setVisibility(View.VISIBLE);
                String urlSun = Utils.buildUrlIconsOWM("01d");
                // The times are copied into final locals so the anonymous listener and Runnable
                // can capture them.
                final long finalSunriseMillsUTC = sunriseUTCMillis;
                final long finalSunsetMillsUTC = sunsetUTCMillis;
                Glide.with(vh.sun)
                        .load(urlSun)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                           DataSource dataSource, boolean isFirstResource) {

                                /* Positions the sun after the sun image is set, with a delay */

                                final Handler handler = new Handler();
                                // A Handler made without a looper uses the current thread's, and
                                // Glide calls onResourceReady on the main thread, so positioning
                                // runs there 1500 ms after the icon is set.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        positionSunOnHorizont(finalSunriseMillsUTC, finalSunsetMillsUTC, vh);
                                    }
                                }, 1500);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                        boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(vh.sun);
            } else {

                // Ranges 0 and 2, more than three hours before sunrise or more than one hour after
                // sunset, hide the whole sun layout.
                vh.sunriseLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Example: a 2-row cursor gives 5 items, and position 3 maps to row 2; moveToPosition fails,
     * so that row keeps whatever it showed before.
     */
    private void bindFutureDay(@NonNull final ViewHolderFutureDay vh, int fakePosition) {

        if (!cursorForecast.moveToPosition(fakePosition)) {
            return;
        }

        // Column 0 holds the date in milliseconds; columns 1 and 2 hold the high and low, as in
        // bindToday.
        long dateInMillis = cursorForecast.getLong(0);
        String dateString = DateUtils.getFriendlyDateString(context, dateInMillis, false);
        vh.dateView.setText(dateString);

        /* High Temperature */
        double high = cursorForecast.getDouble(1);
        String tempString = Utils.formatTemperature(context, high);

        String highString = context.getString(R.string.a11y_high_temp, tempString);
        vh.highTempView.setText(tempString);
        vh.highTempView.setContentDescription(highString);

        // Column 3 is a weather condition id mapped to a small drawable, unlike bindToday, which
        // maps the current row's icon name.
        int weatherId = cursorForecast.getInt(3);
        int iconResIdSmall = Utils.getSmallArtResourceIdForWeatherCondition(weatherId);
        vh.iconView.setImageResource(iconResIdSmall);

        /* Low Temperature */
        double low = cursorForecast.getDouble(2);
        String lowTempS = Utils.formatTemperature(context, low);
        String lowString = context.getString(R.string.a11y_low_temp, lowTempS);

        vh.lowTempView.setText(lowTempS);
        vh.lowTempView.setContentDescription(lowString);
    }

    /**
     * Builds a static map URL from the map type and the holder's OWM coordinates. Success reveals
     * the map, the weather overlay and the six buttons, while failure hides them all.
     */
    private void bindMapView(@NonNull final ViewHolderMap vh) {
        // Read user preference for mapType
        if (activeMapType < 0) {
            // Read once; later calls reuse the field, which the change-type button updates.
            activeMapType = Preferences.getPrefMapType(context);
        }
        String mapUrl = Utils.buildGmapsUrl(context, activeMapType, vh.coordinatesOWM);
        GlideApp.with(vh.mapImageView)
                .load(mapUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        vh.mapImageView.setVisibility(View.GONE);
                        vh.buttonLayerRain.setVisibility(View.GONE);
                        vh.buttonLayerClouds.setVisibility(View.GONE);
                        vh.buttonLayerTemp.setVisibility(View.GONE);
                        vh.buttonLayerWind.setVisibility(View.GONE);
                        vh.buttonLayerPressure.setVisibility(View.GONE);
                        vh.buttonChangeMapType.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        vh.mapImageView.setVisibility(View.VISIBLE);

                        // SHOW THE ACTIVE WEATHER LAYER
                        if (activeLayer == null){
                            // Read lazily so the saved layer applies on first display; once a
                            // button sets the field, that choice is used instead.
                            activeLayer = Preferences.getPrefMapLayerName(context);
                        }
                        // On this path the overlay is requested after the base map arrives, so a
                        // failed map shows no layer over an empty slot.
                        showWeatherLayer(vh, activeLayer);

                        vh.buttonLayerRain.setVisibility(View.VISIBLE);
                        vh.buttonLayerClouds.setVisibility(View.VISIBLE);
                        vh.buttonLayerTemp.setVisibility(View.VISIBLE);
                        vh.buttonLayerWind.setVisibility(View.VISIBLE);
                        vh.buttonLayerPressure.setVisibility(View.VISIBLE);
                        vh.buttonChangeMapType.setVisibility(View.VISIBLE);

                        return false;
                    }
                })
                .transforms(new CenterCrop(), new RoundedCorners(20))
                .transition(GenericTransitionOptions.with(android.R.anim.slide_in_left))
                .into(vh.mapImageView);
    }

    /**
     * The layer name and the holder's tile numbers form the path, so the overlay covers the same
     * tile that the ViewHolderMap constructor computed.
     */
    private void showWeatherLayer(@NonNull final ViewHolderMap vh, String layer) {
        String tileUrl = "https://tile.openweathermap.org/map/" + layer
                +"/"+vh.tileNumbers+".png";
        String url = tileUrl + "?appid=YOUR_OWM_APP_ID";
        // The logged URL leaves out the query string appended above.
        LogUtils.LOGD(TAG, "owm layer tile url  " + tileUrl);
        // Disk caching is off, so each layer switch or rebind fetches the tile again rather than a
        // stored copy.
        GlideApp.with(vh.layerView)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transforms(new CenterCrop(), new RoundedCorners(20))
                .into(vh.layerView);
    }

    private void bindViewAnimals(@NonNull final ViewHolderPhotoAnimals vh) {
        // Takes the animal name at vh.photoNo and loads FOLDER_COMMONS/name plus PHOTOS_TYPE from
        // Firebase Storage.
        final String animal = City.ANIMALS[vh.photoNo];
        StorageReference ref = FirebaseStorage.getInstance().getReference()
                .child(City.FOLDER_COMMONS).child(animal + City.PHOTOS_TYPE);

        LogUtils.LOGD(TAG, "ref animals " + ref);
            /* Load image*/
        GlideApp.with(context)
                .load(ref)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        LogUtils.LOGD(TAG, "imageViewBackgr failed to load ");
                        vh.imageViewAnimal.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // The sound lookup starts only after the photo has loaded, so no lookup
                        // happens for a photo that failed.
                        tryLoadSound(animal, vh);
                        vh.imageViewAnimal.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(vh.imageViewAnimal.getDrawable())
                .transition(GenericTransitionOptions.with(android.R.anim.slide_in_left))
                .transforms(new CenterCrop(), new RoundedCorners(20))
                .into(vh.imageViewAnimal);
    }

    /**
     * Calculates where the sun is relative to the horizont
     * @return 0 = more than 3 hours before sunrise ; 1 = between 3 hours before sunrise and
     * 1 hour after sunset ; 2 = more than 1 hour after sunset
     * */
    private int getSunRange(long sunrise, long sunset) {
        // Order matters: the after-sunset test runs first, so a time past sunset plus one hour
        // returns 2 even though it is also later than sunrise minus three hours. Example with
        // sunrise 06:00 and sunset 20:00: 02:00 gives 0, 04:00 gives 1 and 21:30 gives 2.
        long now = System.currentTimeMillis();

        int retValue;
        if (now > sunset + 3600000L){ // one hour
            retValue = 2; //sun below horizont
        } else if (now > sunrise - 10800000L){ // three hours
            retValue = 1; //sun above horizont
        } else {
            retValue = 0; //sun below horizont
        }

        return retValue;
    }

    private void positionSunOnHorizont(long sunriseMills, long sunsetMills, @NonNull final ViewHolderToday vh) {

        float widthHorizont = context.getResources().getDimensionPixelSize(R.dimen.icon_horizont_width);
        int sunWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_sun_size);
        int paddingSunrise = context.getResources().getDimensionPixelSize(R.dimen.sunriseLayoutPadding);

        long currentTime = System.currentTimeMillis();
        // progress is the share of daylight elapsed, so it drops below 0 before sunrise and rises
        // above 1 after sunset, within the window getSunRange allows.
        float progress = ((float) (currentTime - sunriseMills)) / ((float)
                        (sunsetMills - sunriseMills));
        float x;
        // y is smallest at progress 0.5, and screen y grows downward, so the sun is highest at
        // midday. Example: sunrise 06:00, sunset 20:00, now 13:00 gives progress 0.5, x = 0.5 *
        // width and y = 0.2 * width; at sunrise, progress 0 gives y = (0.65 * 0.65 + 0.2) * width
        // = 0.6225 * width.
        float y = (float) ((Math.pow(1.3f * (progress - 0.5f), 2) + 0.2f) * widthHorizont);
        x = progress * widthHorizont;
        // Subtracting half the sun's width centres the icon on the computed point, with integer
        // division, so a width of 45 subtracts 22; x is also shifted by the layout padding.
        vh.sun.setX(x - sunWidth/2 + paddingSunrise);
        vh.sun.setY(y - sunWidth/2);

        /* Set the sunrise and sunset times in the city's local time */
        String formatTemplate = DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH mm");
        // SimpleDateFormat formats in the device's default time zone, so adding the city offset
        // and subtracting the device offset prints the city's clock time; the shift comes after
        // the sun is placed, so positioning still uses true UTC.
        sunriseMills += DateUtils.getCityOffsetMillis();
        sunriseMills -= DateUtils.getDeviceUTCoffset();
        sunsetMills += DateUtils.getCityOffsetMillis();
        sunsetMills -= DateUtils.getDeviceUTCoffset();

        SimpleDateFormat sunriseDateFormat = new SimpleDateFormat(formatTemplate, Locale.getDefault());
        SimpleDateFormat sunsetDateFormat = new SimpleDateFormat(formatTemplate, Locale.getDefault());
        String formattedDate = sunriseDateFormat.format(sunriseMills);
        String formattedSunsetDate = sunsetDateFormat.format(sunsetMills);

        vh.textViewSunrise.setText(formattedDate);
        vh.textViewSunset.setText(formattedSunsetDate);
    }


    @Override
    public int getItemCount() {
        // Every forecast row plus the three extra items (map, city photo, animals photo); nothing
        // is shown before the forecast has rows.
        if (cursorForecast == null || cursorForecast.getCount() == 0) return 0;
        // Example: 14 forecast rows give 17 positions, 0 to 16, and getFakePosition(16) = 13 is
        // the last row.
        return cursorForecast.getCount() + 3;
    }

    /**
     * Nearly every slot reads this cursor, so everything is rebound; a null or empty cursor makes
     * getItemCount return 0 and empties the list.
     */
    void swapCursor(Cursor cursor) {
        this.cursorForecast = cursor;
        notifyDataSetChanged();
    }

    /**
     * Only position 0 reads this cursor while binding, so only that item is refreshed.
     */
    void swapCursorNow(Cursor cursor) {
        this.cursorNow = cursor;
        notifyItemChanged(0);
    }

    private void bindTodayExtrasToUI(@NonNull View view) {
        // Read humidity from the cursor
        TextView humidityView = view.findViewById(R.id.humidity);
        TextView humidityLabelView = view.findViewById(R.id.humidity_label);
        float humidity = cursorNow.getFloat(5);
        String humidityString = context.getString(R.string.format_humidity, humidity);
        String humidityA11y = context.getString(R.string.a11y_humidity, humidityString);
        humidityView.setText(humidityString);
        humidityView.setContentDescription(humidityA11y);
        humidityLabelView.setContentDescription(humidityA11y);

        // Read pressure from the cursor
        float pressure = cursorNow.getFloat(4);
        String pressureString = context.getString(R.string.format_pressure, pressure);
        String pressureA11y = context.getString(R.string.a11y_pressure, pressureString);
        TextView pressureView = view.findViewById(R.id.pressure);
        TextView pressureLabelView = view.findViewById(R.id.pressure_label);
        pressureView.setText(pressureString);
        pressureView.setContentDescription(pressureA11y);
        pressureLabelView.setContentDescription(pressureA11y);

        float windSpeed = cursorNow.getFloat(6);
        float windDirection = cursorNow.getFloat(7);
        String windString = Utils.getFormattedWind(context, windSpeed, windDirection);
        String windA11y = context.getString(R.string.a11y_wind, windString);
        TextView windLabelView = view.findViewById(R.id.wind_label);
        TextView windView = view.findViewById(R.id.wind_measurement);
        windView.setText(windString);
        windView.setContentDescription(windA11y);
        windLabelView.setContentDescription(windA11y);
    }

    /**
     * Helper method to bind humidity, pressure, wind to the UI.
     *
     * @param detailView The clicked future day view holding the extra details
     */
    private void bindExtrasToUI(@NonNull View detailView) {

        // Read humidity from the cursor
        TextView humidityView = detailView.findViewById(R.id.humidity);
        TextView humidityLabelView = detailView.findViewById(R.id.humidity_label);
        // Requires the caller to have moved cursorForecast to the clicked day's row; its columns
        // differ from the current row's: 7 is humidity, 8 pressure, and 5 and 6 are wind speed and
        // direction.
        float humidity = cursorForecast.getFloat(7);
        String humidityString = context.getString(R.string.format_humidity, humidity);
        String humidityA11y = context.getString(R.string.a11y_humidity, humidityString);
        humidityView.setText(humidityString);
        humidityView.setContentDescription(humidityA11y);
        humidityLabelView.setContentDescription(humidityA11y);

        // Read pressure from the cursor
        float pressure = cursorForecast.getFloat(8);
        String pressureString = context.getString(R.string.format_pressure, pressure);
        String pressureA11y = context.getString(R.string.a11y_pressure, pressureString);
        TextView pressureView = detailView.findViewById(R.id.pressure);
        TextView pressureLabelView = detailView.findViewById(R.id.pressure_label);
        pressureView.setText(pressureString);
        pressureView.setContentDescription(pressureA11y);
        pressureLabelView.setContentDescription(pressureA11y);

        // READ WIND FROM THE CURSOR
        float windSpeed = cursorForecast.getFloat(5);
        float windDirection = cursorForecast.getFloat(6);
        String windString = Utils.getFormattedWind(context, windSpeed, windDirection);
        String windA11y = context.getString(R.string.a11y_wind, windString);
        TextView windLabelView = detailView.findViewById(R.id.wind_label);
        TextView windView = detailView.findViewById(R.id.wind_measurement);
        windView.setText(windString);
        windView.setContentDescription(windA11y);
        windLabelView.setContentDescription(windA11y);
    }

    /**
     * Returns null for an empty set; otherwise it copies the set in iteration order and takes the
     * entry at the given index, which must lie from 0 to size - 1. Example: with three refs, index
     * 2 gives the third one.
     */
    private URL getCityPhotoURL(int random, Set<String> photoRefs) {
        URL url = null;

        if (photoRefs.iterator().hasNext()) {
            /* Get the photoRef at the given index and build url*/
            String photoRef = Arrays.asList(photoRefs.toArray()).get(random).toString();
            url = NetworkUtils.buildPhotoGmapUrl(photoRef, context);
        }

        return url;
    }

    void onPause() {
        // Pausing and rewinding makes the next start play the sound from its beginning.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    void onStop() {
        // After stop the player cannot start until prepared again; startStopMediaPlayer catches
        // the resulting IllegalStateException by releasing it, so a later tap prepares a new one.
        // The layer is saved here, while the map type is saved as soon as it changes.
        if (mediaPlayer != null  && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        if (activeLayer != null) {
            Preferences.savePrefMapLayerName(context, activeLayer);
        }
    }

    /**
     * The player is released when the screen goes away for good.
     */
    void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void tryLoadSound(final String animal, final ViewHolderPhotoAnimals viewHolder) {
        // Asks Firebase Storage for the sound's download URL asynchronously. Failure hides the
        // play icon and releases the player, so the previous animal's sound cannot be played.
        Utils.getSoundReference(animal).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // The URL is kept so a later tap can prepare the player again after it has been
                // released.
                soundUrl = uri.toString();
                prepareMediaPlayer(soundUrl, viewHolder.iconPlay);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                LogUtils.LOGE(TAG, "no sound or download sound failed");
                viewHolder.iconPlay.setVisibility(View.GONE);
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
    }

    private void prepareMediaPlayer(String soundUrl, final ImageView iconPlay ) {
        // An existing player is reset to its idle state, the only state where setDataSource is
        // allowed.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        // If setDataSource fails, the player is released, as the error listener does, and the
        // next tap tries again.
        try {
            mediaPlayer.setDataSource(soundUrl);
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        // The play icon appears only once preparation finishes, so a visible icon means the sound
        // is ready.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                iconPlay.setVisibility(View.VISIBLE);
            }
        });

        // Both the older stream type and AudioAttributes are set for media playback.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
        );

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mpc) {
                // Rewinding on completion lets the next start replay from the beginning.
                mpc.seekTo(0);
                MainActivity.loadOrShowInterstitial(context);
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener; clearing the field makes the next play tap prepare a new
                // player.
                mediaPlayer.release();
                mediaPlayer = null;
                return true;
            }
        });

        // Preparation runs in the background; start before onPrepared throws
        // IllegalStateException, which startStopMediaPlayer catches.
        mediaPlayer.prepareAsync();
    }

    private void startStopMediaPlayer(String soundUrl, final ImageView iconPlay ) {
        // A tap with no player only prepares one; the icon shows again when ready, and a second
        // tap starts playback. A playing sound is paused and rewound, which acts as stop.
        if (mediaPlayer == null) {
            prepareMediaPlayer(soundUrl, iconPlay);
        } else {
            /* check mplayer */
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            } else {
                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    /**
     * Maps an adapter position to the forecast cursor row, skipping the map (position 1),
     * the city photo (position 5) and the animals photo (position 9).
     *
     * @param position adapter position
     */
    private int getFakePosition(int position) {
        // Examples: positions 2 to 4 give rows 1 to 3, positions 6 to 8 give rows 4 to 6, position
        // 10 gives row 7, and position 0 is today's row 0.
        if (position==0){
            return position;
        } else if (position < 5) {
            return position - 1;
        } else if (position < 9) {
            return position - 2;
        } else {
            return position - 3;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // The map follows today, the city photo follows three forecast days and the animals photo
        // three more; getFakePosition subtracts one for each extra item before a position, so the
        // two methods change together.
        if (position == 0) {
            return VIEW_TYPE_TODAY;
        } else if (position == 1) {
            return VIEW_TYPE_MAP;
        } else if (position == 5) {
            return VIEW_TYPE_PHOTO_MAIN;
        } else if (position == 9) {
            return VIEW_TYPE_PHOTO_ANIMALS;
        } else {
            return VIEW_TYPE_FUTURE_DAY;
        }
    }


    /**
     * Lets the host react to any tap inside the list before the holder's own handling.
     */
    interface AdapterOnClickHandler {
        void onClick(View view);
    }

    class ViewHolderToday extends RecyclerView.ViewHolder implements View.OnClickListener{
        final ImageView iconView;
        ImageView sun;
        ImageView horizont;
        ImageView millView;
        View sunriseLayout;
        final TextView textViewNow;
        final TextView textViewSunrise;
        final TextView textViewSunset;
        final TextView descriptionView;
        final TextView highTempView;
        final TextView lowTempView;

        ViewHolderToday(View view) {
            super(view);
            iconView = view.findViewById(R.id.weather_icon);
            sun = view.findViewById(R.id.icon_sun);
            horizont = view.findViewById(R.id.horizont);
            millView = view.findViewById(R.id.mill);
            sunriseLayout = view.findViewById(R.id.sunriseLayout);
            textViewNow = view.findViewById(R.id.tempNow);
            textViewSunrise = view.findViewById(R.id.sunriseTextView);
            textViewSunset = view.findViewById(R.id.sunsetTextView);
            descriptionView = view.findViewById(R.id.weather_description);
            highTempView = view.findViewById(R.id.high_temperature);
            lowTempView = view.findViewById(R.id.low_temperature);
            // The listener sits on linearLayoutToday, so onClick receives that LinearLayout and
            // the cast there holds.
            view.findViewById(R.id.linearLayoutToday).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);

            final  LinearLayout linearLayout = (LinearLayout) view;

            // A panel already present means a tap within the last five seconds; ignoring it keeps
            // one panel at a time.
            if (linearLayout.findViewById(R.id.extra_details) == null) {

                // moveToPosition(0) also positions cursorNow for bindTodayExtrasToUI.
                if (cursorNow == null || !cursorNow.moveToPosition(0)) {
                    return;
                }

                final View details = LayoutInflater.from(linearLayout.getContext()).inflate(R.layout.extra_details,linearLayout, false);
                linearLayout.addView(details);

                bindTodayExtrasToUI(linearLayout);
                final Handler handler = new Handler();
                // The panel is removed after TIME_OF_EXTRA_DETAILS_VIEW, 5000 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        /* View may have been removed already */
                        if (linearLayout.findViewById(R.id.extra_details) != null) {
                            linearLayout.removeView(details);
                        }
                    }
                }, TIME_OF_EXTRA_DETAILS_VIEW);
            }
        }
    }

    class ViewHolderPhotoCity extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Index of the shown photo ref; the URL is chosen in the constructor and loaded when
         * onBindViewHolder calls bindViewPhotoCity.
         */
        int cityPhotoNo;

        URL url;    // to be loaded with Glide
        ImageView imageViewCity;

        ViewHolderPhotoCity(View view) {
            super(view);
            this. imageViewCity = view.findViewById(R.id.imageViewCityMain);

            Set<String> photoRefs = Preferences.getRefsPhotosGmap(context);
            // With no refs stored yet, a place-details sync starts and one retry follows 4000 ms
            // later.
            if (photoRefs == null){
                LogUtils.LOGE(TAG, "photoRefs == null");
                SyncUtils.syncPlaceDetailsGmaps(context, City.GMAPS_ID);

                /* Delayed : retry after the place details sync */
                trySettingPhotoDelayed();
            } else {
                // Clicks are enabled only when there is a photo to cycle through.
                if (photoRefs.size() > 0){
                    // Example: with 10 refs the start index is 0 to 9.
                    cityPhotoNo = new Random().nextInt(photoRefs.size()); //int between 0 and size-1
                    url = getCityPhotoURL(cityPhotoNo, photoRefs);
                    imageViewCity.setOnClickListener(this);
                }

                // Stale refs still show now, while a sync refreshes them for later reads.
                if (DateUtils.areOldPhotoRefs(context)){
                    SyncUtils.syncPlaceDetailsGmaps(context, City.GMAPS_ID);
                }
            }
        }

        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);

            /* Next photo ref from set*/
            Set<String> photoRefs = Preferences.getRefsPhotosGmap(context);
            // The set is read again so refs refreshed by a sync are picked up; example with 4
            // refs: index 3 wraps to 0.
            cityPhotoNo++;
            if (cityPhotoNo >= photoRefs.size()) {
                cityPhotoNo = 0;
            }

            url = getCityPhotoURL(cityPhotoNo, photoRefs);
            // Loads at once rather than waiting for a rebind.
            bindViewPhotoCity(this);
        }

        private void trySettingPhotoDelayed() {
            // The retry uses index 0; if the refs are still absent, the slot stays empty and no
            // click listener is set.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Set<String> photoRefs = Preferences.getRefsPhotosGmap(context);
                    if (photoRefs != null) {
                        url = getCityPhotoURL(0, photoRefs);
                        bindViewPhotoCity(ViewHolderPhotoCity.this);
                        imageViewCity.setOnClickListener(ViewHolderPhotoCity.this);
                    } else {
                        LogUtils.LOGE(TAG, "photoRefs == null");
                    }
                }
            }, TIME_OF_EXTRA_DETAILS_VIEW - 1000);
        }
    }

    class ViewHolderFutureDay extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView dateView;
        final TextView highTempView;
        final TextView lowTempView;
        final ImageView iconView;
        LinearLayout linearLayout;

        ViewHolderFutureDay(View view) {
            super(view);
            iconView = view.findViewById(R.id.weather_icon);
            dateView = view.findViewById(R.id.dateView);
            highTempView = view.findViewById(R.id.high_temperature);
            lowTempView = view.findViewById(R.id.low_temperature);
            // The listener sits on linearLayoutFutureDay, which onClick casts to LinearLayout.
            view.findViewById(R.id.linearLayoutFutureDay).setOnClickListener(this);
            linearLayout = view.findViewById(R.id.linearLayoutFutureDay);
        }

        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);

            /* One extra details view may be seen at once */
            if (view.findViewById(R.id.extra_details) == null) {

                int adapterPosition = getAdapterPosition();
                // The live adapter position is mapped to a cursor row; moving the cursor there
                // below also positions it for bindExtrasToUI.
                int viewPosition = getFakePosition(adapterPosition);

                /* Check preconditions of for correct position */
                if (!cursorForecast.moveToPosition(viewPosition)) {
                    return;
                }

                //extra details view
                final LinearLayout ll = (LinearLayout) view;
                final View details = LayoutInflater.from(view.getContext())
                                  .inflate(R.layout.extra_details, ll, false);
                ll.addView(details);
                bindExtrasToUI(view);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the panel 5000 ms later, after which a tap can open it again.
                        ll.removeView(details);
                    }
                }, TIME_OF_EXTRA_DETAILS_VIEW);
            }
        }
    }

    class ViewHolderMap extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView mapImageView;
        ImageView layerView;
        double[] coordinatesOWM;
        String tileNumbers;
        Toast toast;

        View buttonLayerRain;
        View buttonLayerClouds;
        View buttonLayerTemp;
        View buttonLayerWind;
        View buttonLayerPressure;
        View buttonChangeMapType;

        ViewHolderMap(View view){
            super(view);
            mapImageView = view.findViewById(R.id.viewMap);
            layerView = view.findViewById(R.id.layerImageView);
            // Read once per holder, with index 0 as latitude and 1 as longitude, as showWarning
            // labels them; the tile numbers are computed at City.ZOOM and reused by every layer
            // switch.
            coordinatesOWM = Preferences.getLocationCoordinatesOWM(context);
            tileNumbers = Utils.getTileNumber(coordinatesOWM[0], coordinatesOWM[1], City.ZOOM);

            // LAYER BUTTONS
            buttonLayerRain = view.findViewById(R.id.buttonRainLayer);
            buttonLayerClouds = view.findViewById(R.id.buttonCloudsLayer);
            buttonLayerTemp = view.findViewById(R.id.buttonTempLayer);
            buttonLayerWind = view.findViewById(R.id.buttonWindLayer);
            buttonLayerPressure = view.findViewById(R.id.buttonPressureLayer);
            buttonChangeMapType = view.findViewById(R.id.buttonChangeMapType);

            buttonLayerRain.setOnClickListener(this);
            buttonLayerClouds.setOnClickListener(this);
            buttonLayerTemp.setOnClickListener(this);
            buttonLayerWind.setOnClickListener(this);
            buttonLayerPressure.setOnClickListener(this);
            buttonChangeMapType.setOnClickListener(this);

            warnIfNotMach(view);
            // Logs the OpenStreetMap tile URL for the same tile numbers.
            LogUtils.LOGD(TAG, "owm osm url tile " + "https://tile.openstreetmap.org/"+tileNumbers+".png");
        }

        /* Coordinates check between OWM and Google Maps, currently disabled */
        private void warnIfNotMach(@NonNull final View view) {
            if (false) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        double[] coordinatesOWM = Preferences.getLocationCoordinatesOWM(context);
                        double[] coordinatesLocationGmap = Preferences.getCoordinatesPlacePhotosGmaps(context);
                        showWarning(coordinatesLocationGmap, coordinatesOWM, view);
                    }
                }, 5000);
            }
        }

        final void showWarning(@NonNull final double[] coordinatesLocationGmap,
                               @NonNull final double[] coordinatesOWM, @NonNull final View view) {
            // Writes the warning only when Utils.coordMatch returns false; the ".#" pattern prints
            // one decimal, so 44.4268 appears as 44.4.
            if (!Utils.coordMatch(coordinatesOWM, coordinatesLocationGmap)){
                DecimalFormat df = new DecimalFormat(".#");
                ((TextView)view.findViewById(R.id.mapWarningTextView))
                        .setText(
                                "ATENTIE"+"\n"
                                        +"coord lat/lon nu se potrivesc"+"\n"
                                        +"posibil id-uri gresite"+"\n"
                                        +"OWM    lat "+df.format(coordinatesOWM[0])+"  lon "+df.format(coordinatesOWM[1])+"\n"
                                        +"GMAPS  lat "+df.format(coordinatesLocationGmap[0])+"  lon "+df.format(coordinatesLocationGmap[1]));
            }
        }

        @Override
        public void onClick(View v) {
            clickHandler.onClick(v);

            // Each layer button stores its name in the adapter-wide activeLayer, so the choice
            // survives rebinding and onStop saves it.
            int vId = v.getId();
            if (vId == R.id.buttonRainLayer) {
                activeLayer = "precipitation_new";
                showWeatherLayer(this, activeLayer);
                toast("Precipitation");
            } else if (vId == R.id.buttonCloudsLayer) {
                activeLayer = "clouds_new";
                showWeatherLayer(this, activeLayer);
                toast("Clouds");
            } else if (vId == R.id.buttonTempLayer) {
                activeLayer = "temp_new";
                showWeatherLayer(this, activeLayer);
                toast("Temperature");
            } else if (vId == R.id.buttonWindLayer) {
                activeLayer = "wind_new";
                showWeatherLayer(this, activeLayer);
                toast("Wind");
            } else if (vId == R.id.buttonPressureLayer) {
                activeLayer = "pressure_new";
                showWeatherLayer(this, activeLayer);
                toast("Pressure");
            } else if (vId == R.id.buttonChangeMapType) {
                // Cycles through Utils.MAP_TYPES: with four types, index 3 wraps to 0, and the -1
                // sentinel steps to 0.
                activeMapType++;
                if (activeMapType >= Utils.MAP_TYPES.length){
                    activeMapType = 0;
                }
                // Rebinding reloads the base map and, on success, the overlay with the current
                // layer.
                bindMapView(this);
                toast(Utils.MAP_TYPES[activeMapType]);
                // SAVE MAP TYPE
                Preferences.savePrefMapType(context, activeMapType);
            }
        }

        private void toast(String s) {
            // Cancelling the previous toast makes quick taps replace the message instead of
            // queuing.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    class ViewHolderPhotoAnimals extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageViewAnimal;
        int photoNo;
        ImageView iconPlay;

        ViewHolderPhotoAnimals(View view) {
            super(view);
            imageViewAnimal = view.findViewById(R.id.imageViewAnimals);
            iconPlay = view.findViewById(R.id.ic_action_play);
            // Example: with 8 animals the start index is 0 to 7.
            photoNo = new Random().nextInt(City.ANIMALS.length); //int between 0 and size-1
            imageViewAnimal.setOnClickListener(this);
            iconPlay.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickHandler.onClick(view);
            int id = view.getId();
            if (id == R.id.imageViewAnimals) {
                photoNo++;
                // Wraps to 0 after the last animal.
                if (photoNo > City.ANIMALS.length - 1) {
                    photoNo = 0;
                }
                // The old sound is dropped before the new photo loads: the icon is hidden, the
                // player released and soundUrl cleared, so play taps do nothing until tryLoadSound
                // succeeds for the new animal.
                iconPlay.setVisibility(View.GONE);
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                soundUrl = null;
                bindViewAnimals(this);
            } else if (id == R.id.ic_action_play) {
                // A tap before the URL has arrived is ignored.
                if (soundUrl != null) {
                    startStopMediaPlayer(soundUrl, iconPlay);
                }
            }
        }
    }
}

package com.privotra.android.sunshine;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privotra.android.sunshine.sync.SyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;

import standin.Device;

/**
 * Runs a test on the phone's device: the stand-in server on the data folder, the routing and the
 * job delivery of standin.Device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.WorkScheduler.class)
public abstract class WithDevice {

    protected Device device;
    protected Context context;

    @Before
    public void startDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the app's static state outlives a test in the same sandbox
        Field initialized = SyncUtils.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        device = new Device(Device.dataFolder());
    }

    @After
    public void stopDevice() {
        device.stop();
        Glide.tearDown();
    }

    /** Restarts the stand-in server on another data folder. */
    protected void useData(File dataFolder) {
        device.stop();
        device = new Device(dataFolder);
    }

    /** A data folder holding only the city of stubs/data, with the given lines replaced. */
    protected File cityWith(String... lines) throws IOException {
        File folder = Files.createTempDirectory("data").toFile();
        String name = "cities/" + City.OWM_ID + ".properties";
        String city = new String(Files.readAllBytes(new File(Device.dataFolder(), name).toPath()), "UTF-8");
        for (String line : lines) {
            city = city.replaceAll("(?m)^" + line.substring(0, line.indexOf('=') + 1) + ".*$", line);
        }
        new File(folder, "cities").mkdir();
        Files.write(new File(folder, name).toPath(), city.getBytes("UTF-8"));
        return folder;
    }

    protected MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.settle();
        return activity;
    }

    /** The card at the position, scrolled into sight. */
    protected View card(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_forecast);
        list.scrollToPosition(position);
        device.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected Cursor query(Uri uri) {
        return context.getContentResolver().query(uri, null, null, null, "date");
    }
}

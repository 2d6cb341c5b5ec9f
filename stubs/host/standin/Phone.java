/*
 * The phone: a Robolectric launcher that starts the app here. It starts the stand-in server on the data
 * folder (-Dstandin.data, stubs/data by default), lets Device play the device's part, starts
 * MainActivity, and prints what the screen shows, card by card. Run it with
 * mvn -B test -Dtest=Phone -Dstandin.data=stubs/data
 */
package standin;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotra.android.sunshine.MainActivity;
import com.bumptech.glide.request.Request;
import com.privotra.android.sunshine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.WorkScheduler.class)
public class Phone {

    private Device device;

    @Before
    public void startDevice() {
        device = new Device(Device.dataFolder());
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.settle();
        RecyclerView list = activity.findViewById(R.id.recyclerview_forecast);
        int count = list.getAdapter().getItemCount();
        for (int position = 0; position < count; position++) {   // a look at every card
            list.scrollToPosition(position);
            device.settle();
        }
        device.wait(5000);   // the sun is placed 1.5 s after its image, the city photo retried after 4 s
        System.out.println("=== " + activity.getTitle());
        for (int position = 0; position < count; position++) {
            list.scrollToPosition(position);
            device.settle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            String card = holder.getClass().getSimpleName().replace("ViewHolder", "");
            String shown = describe(holder.itemView);
            System.out.println(card + ": " + (shown.isEmpty() ? "(nothing shown)" : shown));
        }
    }

    /** One line a card: its texts and images, in layout order. */
    public static String describe(View card) {
        StringBuilder line = new StringBuilder();
        append(card, line);
        return line.toString().trim();
    }

    private static void append(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line.append('[').append(image((ImageView) view)).append("] ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                append(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }

    /** The model Glide loaded into the view, else the drawable resource's name. */
    public static String image(ImageView view) {
        Object request = view.getTag();
        if (request instanceof Request) {
            try {
                Field model = request.getClass().getDeclaredField("model");
                model.setAccessible(true);
                return String.valueOf(model.get(request));
            } catch (ReflectiveOperationException e) {
                return request.toString();
            }
        }
        Drawable drawable = view.getDrawable();
        int id = shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? view.getResources().getResourceEntryName(id) : drawable.toString();
    }
}

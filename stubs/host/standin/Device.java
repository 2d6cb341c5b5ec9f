/*
 * Plays the phone's part under Robolectric, for the launcher (Phone) and the tests: routes the app's
 * HTTP for the stand-in services' hosts to the stand-in server (a URLStreamHandlerFactory, set once
 * for the JVM), runs the work that the app hands to JobScheduler (Robolectric records a job but drops
 * each JobWorkItem), gives the media player the sounds' media info, and lets the main looper and the
 * background work settle.
 */
package standin;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import com.privotra.android.sunshine.sync.JobsSync;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    /** The hosts of the services that the stand-in server answers for */
    static final List<String> HOSTS = Arrays.asList("api.openweathermap.org", "tile.openweathermap.org",
            "openweathermap.org", "maps.googleapis.com", "firebasestorage.googleapis.com");
    /** Length of every sound, as the media player is told */
    public static final int SOUND_MILLIS = 1000;
    private static final String PORT_PROPERTY = "standin.port";

    private static final List<Intent> work = new ArrayList<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<Future<?>> running = new ArrayList<>();
    public final StandInServer server;

    /** Starts the stand-in server on the data folder and routes the services' hosts to it. */
    public Device(File dataFolder) {
        server = StandInServer.start(dataFolder);
        System.setProperty(PORT_PROPERTY, String.valueOf(server.port()));
        route();
        work.clear();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0);
            }
        });
    }

    public static File dataFolder() {
        return new File(System.getProperty("standin.data", "stubs/data"));
    }

    public void stop() {
        background.shutdownNow();
        server.stop();
    }

    /* The JVM takes one factory; it reads the port of the running server at each connection */
    private static synchronized void route() {
        final URLStreamHandler http;
        final URLStreamHandler https;
        try {
            final URL httpBase = new URL("http://127.0.0.1/");
            final URL httpsBase = new URL("https://127.0.0.1/");
            http = new Routed(httpBase, httpBase);
            https = new Routed(httpBase, httpsBase);
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) ? http : "https".equals(protocol) ? https : null);
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM; it reads the port property
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /* URLs made with a base URL made before the factory keep the JDK's own handler */
    private static final class Routed extends URLStreamHandler {
        private final URL httpBase;
        private final URL ownBase;

        Routed(URL httpBase, URL ownBase) {
            this.httpBase = httpBase;
            this.ownBase = ownBase;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (HOSTS.contains(url.getHost())) {
                return new URL(httpBase, "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/"
                        + url.getHost() + url.getFile()).openConnection();
            }
            return new URL(ownBase, url.toExternalForm()).openConnection();
        }
    }

    /** Runs each piece of work handed to JobScheduler, through JobsSync, as the system would. */
    private void deliverWork() {
        List<Intent> pending;
        synchronized (work) {
            pending = new ArrayList<>(work);
            work.clear();
        }
        for (final Intent intent : pending) {
            final ServiceController<JobsSync> controller = Robolectric.buildService(JobsSync.class, intent).create();
            running.add(background.submit(() -> {
                Method onHandleWork = JobsSync.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(controller.get(), intent);
                return null;
            }));
        }
    }

    /**
     * Delivers the pending work and runs the main looper until the app and the server have been
     * quiet for a while: background threads post their results to the main looper.
     */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 400 && quiet < 12; round++) {
            deliverWork();
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !work.isEmpty() || !server.isIdle();
            for (Future<?> f : new ArrayList<>(running)) {
                if (f.isDone()) {
                    running.remove(f);
                    try {
                        f.get();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    busy = true;
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the given time pass on the main looper's clock, then settles. */
    public void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Keeps each JobWorkItem that Robolectric's JobScheduler would drop. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(item.getIntent());
            }
            return super.enqueue(job, item);
        }
    }
}

package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.veldavia.ringtone.remix.prefs.AppPrefs;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Starts the app the way the host does: StartAcitivity, its splash, then MainActivity. */
public final class AppHarness {
    /** The storage permissions the app asks for before it writes a sound. */
    public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_BOOT_COMPLETED};

    private AppHarness() {
    }

    /**
     * The stand-in for a test class, up before the first test's Application starts its config
     * load, at the address that surefire's ringtone.host names:
     * {@code @ClassRule public static final AppHarness.Server server = new AppHarness.Server();}
     */
    public static class Server extends ExternalResource {
        private StandInServer server;

        @Override
        protected void before() throws IOException {
            // Uses a local default when the system property is unset, and drops an http or https
            // scheme because the server takes only host and port.
            String host = System.getProperty("ringtone.host", "http://127.0.0.2:8089");
            server = StandInServer.start(host.replaceFirst("^https?://", ""), new File("stubs/server/catalogue.json"));
        }

        @Override
        protected void after() {
            server.stop();
        }

        public List<String> log() {
            return server.log();
        }

        /** How many logged lines contain the part. */
        public long count(String part) {
            // A line counts once however often the part appears in it.
            return log().stream().filter(line -> line.contains(part)).count();
        }
    }

    /** Gives the host's MediaPlayer a one-minute clip for any source the app asks for. */
    public static void mediaForAnySource() {
        // A 60000 ms length and no preparation delay let playback start and run for a minute in
        // any test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Runs StartAcitivity (with the given launch intent, or none) through its splash into MainActivity. */
    public static MainActivity startApp(Intent launch) {
        if (launch == null) {
            Robolectric.buildActivity(StartAcitivity.class).setup();
        } else {
            Robolectric.buildActivity(StartAcitivity.class, launch).setup();
        }
        // Advancing the paused main looper by 1.5 s lets the splash's delayed start of
        // MainActivity run; without it there is no next started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Building MainActivity with the intent StartAcitivity sent keeps its extras as the app
        // passes them.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Waits until the start's background load has stored the config's default ringtones. */
    public static void awaitConfig() {
        // setting_last_update is only checked for being above zero, so any stored update counts;
        // after 20 s the wait gives up and the assertion fails.
        assertTrue("config loaded", waitFor(() -> AppPrefs.getInstance().getLong("setting_last_update", 0L) > 0, 20000));
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper each round runs callbacks that background threads posted,
            // such as AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The pause gives background threads time to work; with 20000 ms this is roughly
                // 400 rounds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // A last check after the deadline lets a condition that turned true during the final sleep
        // still pass.
        return condition.getAsBoolean();
    }
}

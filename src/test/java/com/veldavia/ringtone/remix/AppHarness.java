package com.veldavia.ringtone.remix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Starts the app the way the host does: StartAcitivity, its splash, then MainActivity. */
public final class AppHarness {
    private AppHarness() {
    }

    /** The stand-in at the address that surefire's ringtone.host names. */
    public static StandInServer startServer() throws IOException {
        String host = System.getProperty("ringtone.host", "http://127.0.0.2:8089");
        return StandInServer.start(host.replaceFirst("^https?://", ""), new File("stubs/server/catalogue.json"));
    }

    /** Gives the host's MediaPlayer a one-minute clip for any source the app asks for. */
    public static void mediaForAnySource() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Runs StartAcitivity (with the given launch intent, or none) through its splash into MainActivity. */
    public static MainActivity startApp(Intent launch) {
        if (launch == null) {
            Robolectric.buildActivity(StartAcitivity.class).setup();
        } else {
            Robolectric.buildActivity(StartAcitivity.class, launch).setup();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}

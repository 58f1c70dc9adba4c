/*
 * Robolectric test of app start: the splash activity, given 1.5 s of main-looper time, starts
 * MainActivity. MainActivity is then built from that intent and must show three tabs and a filled
 * ringtone list.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensMainActivityWithTabsAndBundledRingtones() {
        // Checks that Robolectric built the application class from the manifest rather than a
        // plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        Robolectric.buildActivity(StartAcitivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Null if the splash had not started anything within the 1.5 s.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the work posted during setup, so the tabs and the list are filled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Ringtones", String.valueOf(tabs.getTabAt(0).getText()));
        RecyclerView list = main.findViewById(R.id.lv_ringtone);
        // At least three rows from the bundled ringtones; this class has no server rule.
        assertTrue(list.getAdapter().getItemCount() >= 3);
    }
}

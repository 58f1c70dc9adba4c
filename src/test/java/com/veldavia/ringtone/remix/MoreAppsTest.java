/*
 * Checks the more-apps tab against the harness server. It covers a grid of three apps whose icons
 * download and are cached, a tap that opens the market link and reports the click, and a grid that
 * hides when offline. It also checks that an icon which fails to decode leaves no cache file. The
 * class-wide server rule logs requests, and the tests count those logs to see what reached it.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavia.ringtone.remix.api.ImageDownloadTask;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();

    /**
     * Selects the third tab and gives its grid up to 3 s to appear. The wait's result is ignored,
     * so a grid that never appears comes back null and the caller fails on first use.
     */
    private static GridView openMoreApps(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        tabs.getTabAt(2).select();
        AppHarness.waitFor(() -> main.findViewById(R.id.gv_more_app) != null, 3000);
        return main.findViewById(R.id.gv_more_app);
    }

    @Test
    public void gridShowsServerAppsWithIconsAndATapOpensTheStoreAndReportsTheClick() {
        MainActivity main = AppHarness.startApp(null);
        GridView grid = openMoreApps(main);
        assertTrue(AppHarness.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 15000));
        assertEquals(View.VISIBLE, grid.getVisibility());
        // A GridView creates its cells only during layout, so measuring and laying it out at 480
        // by 800 is what makes getChildAt(0) return the first app's cell.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        View cell = grid.getChildAt(0);
        assertEquals("Drum Pad Studio", ((TextView) cell.findViewById(R.id.title_more_app)).getText().toString());
        ImageView icon = cell.findViewById(R.id.icon_more_app);
        assertTrue(AppHarness.waitFor(() -> icon.getDrawable() != null, 10000));
        // The downloaded icon must also have been written to the images storage folder for this
        // package.
        File cached = new File(AppUtils.getAppStorageFile(main, "images", main.getPackageName()), "drumpad.png");
        assertTrue(cached.exists());

        grid.performItemClick(cell, 0, 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.drumpad", opened.getDataString());
        // The click report is sent in the background, so the server's count of matching request
        // lines is polled rather than read once.
        assertTrue(AppHarness.waitFor(() -> server.count("CLICK app 11 ") > 0, 10000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIconThatDoesNotDecodeLeavesNoCacheFile() throws Exception {
        // Native graphics makes bitmap decoding real, so the MP3 bytes fail to decode here.
        Context app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("ringtone.host") + "/ringstorage/US/piano/piano_dream.mp3";
        // get waits up to 10 s for the task to finish. The server count then shows the file was
        // served with status 200 exactly once, so the absent file comes from the failed decode and
        // not from a failed fetch.
        new ImageDownloadTask(app, new ImageView(app)).execute(url).get(10, TimeUnit.SECONDS);
        assertTrue(AppHarness.waitFor(() -> server.count("piano_dream.mp3 200") == 1, 5000));
        assertFalse(new File(AppUtils.getAppStorageFile(app, "images", app.getPackageName()), "piano_dream.mp3").exists());
    }

    @Test
    public void offlineWithNothingLoadedTheGridHides() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the app starts, so the grid
        // has nothing to show.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = AppHarness.startApp(null);
        GridView grid = openMoreApps(main);
        assertTrue(AppHarness.waitFor(() -> grid.getVisibility() == View.GONE, 3000));
    }
}

/*
 * Checks what Back does in MainActivity. It first steps the pager and closes the drawer. On the
 * first app open it then shows a rating dialog listing apps from the server, and on later opens it
 * starts DialogExitActivity with rate, later and feedback choices. Each test opens the app through
 * openApp and checks server effects through the class-rule server's log counts. The dontshowagain
 * preference links the two dialogs: rating sets it and later leaves it false.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.veldavia.ringtone.remix.prefs.AppPrefs;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Back on the first tab: the rating dialog on first open, the exit dialog and feedback later. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();

    /** Starts the app and waits until its config from the stand-in is loaded. */
    private static MainActivity openApp() {
        MainActivity main = AppHarness.startApp(null);
        AppHarness.awaitConfig();
        return main;
    }

    private static boolean logged(String text) {
        return server.count(text) > 0;
    }

    @Test
    public void backOnFirstOpenShowsRatingDialogWithServerApps() {
        MainActivity main = openApp();
        Application app = RuntimeEnvironment.getApplication();
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        main.onBackPressed();
        // Back from tab 2 moves only one tab to the left.
        assertEquals(1, pager.getCurrentItem());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        // With the drawer open, Back closes the drawer rather than moving the pager.
        main.onBackPressed();
        // The drawer slides shut on draw passes, which the host makes only when asked.
        for (int i = 0; i < 3; i++) {
            // Each pass advances the looper 400 ms and draws the decor into an offscreen 480 by
            // 800 bitmap; three passes let the close finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // From tab 1, one Back reaches the first tab and the next shows the rating dialog, with
        // the loading bar shown behind it.
        main.onBackPressed();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_bar_loading).getVisibility());
        assertEquals("Rate this app", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        GridView grid = dialog.findViewById(R.id.gridview);
        assertTrue(AppHarness.waitFor(() -> grid.getAdapter() != null, 10000));
        // The grid holds the three apps the server lists, and binding the first cell must fetch
        // its icon from the server.
        assertEquals(3, grid.getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Drum Pad Studio", ((TextView) cell.findViewById(R.id.title_more_app)).getText().toString());
        assertTrue(AppHarness.waitFor(() -> logged("GET /ringstorage/images/apps/drumpad.png 200"), 10000));

        // Tapping an app opens its store page, and the server logs the click with the app's id.
        grid.performItemClick(cell, 0, 0);
        assertEquals("market://details?id=com.example.drumpad", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(AppHarness.waitFor(() -> logged("CLICK app 11"), 10000));

        RatingBar bar = dialog.findViewById(R.id.ratingBar);
        // One step right on the rating bar rates the app: the dialog closes, dontshowagain is set,
        // the app's own store page opens and MainActivity finishes with the loading bar hidden.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(AppHarness.waitFor(() -> !dialog.isShowing(), 3000));
        assertTrue(AppPrefs.getInstance().getBoolean("dontshowagain", false));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar_loading).getVisibility());
    }

    @Test
    public void backOnLaterOpenShowsExitDialogWhoseFeedbackReachesServer() {
        // Finishing a first open makes the next open a later one, so Back starts
        // DialogExitActivity instead of the rating dialog.
        openApp().finish();
        MainActivity main = openApp();
        main.onBackPressed();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogExitActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DialogExitActivity> controller = Robolectric.buildActivity(DialogExitActivity.class, next).setup();
        DialogExitActivity exit = controller.get();
        // Answering no reveals the feedback form; sending posts its text to the server, thanks the
        // user and closes the dialog.
        exit.findViewById(R.id.btn_rate_no).performClick();
        EditText form = exit.findViewById(R.id.feedbackForm);
        assertEquals(View.VISIBLE, form.getVisibility());
        form.setText("More bells please");
        exit.findViewById(R.id.btn_rate_send).performClick();
        assertTrue(AppHarness.waitFor(() -> logged("FEEDBACK content=\"More bells please\""), 10000));
        assertEquals("Thank you for using the app!", ShadowToast.getTextOfLatestToast());
        assertTrue(exit.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void laterOnTheExitDialogAsksAgainAndYesRatesAndStopsAsking() {
        openApp().finish();
        openApp().onBackPressed();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<DialogExitActivity> later = Robolectric.buildActivity(DialogExitActivity.class, next).setup();
        // Later stores dontshowagain as false, which reads false even with a default of true, so
        // the next open's Back shows the rating dialog again.
        later.get().findViewById(R.id.btn_rate_later).performClick();
        later.pause().stop().destroy();
        assertFalse(AppPrefs.getInstance().getBoolean("dontshowagain", true));
        MainActivity main = openApp();
        main.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        main.finish();

        // The earlier exit intent is reused; yes sets dontshowagain and opens the app's store
        // listing.
        Robolectric.buildActivity(DialogExitActivity.class, next).setup().get().findViewById(R.id.btn_rate_yes).performClick();
        assertTrue(AppPrefs.getInstance().getBoolean("dontshowagain", false));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }
}

/*
 * Starts the app under Robolectric and waits for the first ringtone list update plus one more
 * second. It then lays the window out at 480 by 800, prints every visible text and saves a PNG of
 * the screen. Native graphics mode makes the drawing produce real pixels.
 */
package com.veldavia.ringtone.remix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part of the README's start command: starts the app as a launcher would, waits for
 * the lists, prints what the screen shows and writes target/screen-main.png. Not a test; run with
 * -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws IOException {
        AppHarness.mediaForAnySource();
        MainActivity main = AppHarness.startApp(null);
        // Default online ringtones arrive from the server in the background, then UpdateListView.
        AppHarness.waitFor(() -> shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "UpdateListView".equals(intent.getAction())), 20000);
        // The 1 s wait never succeeds and only gives the list time to settle after the broadcast.
        AppHarness.waitFor(() -> false, 1000);
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Runs work posted to the main looper during layout, so the texts and the drawing match
        // the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder("Screen texts:\n");
        collectTexts(root, texts);
        System.err.print(texts);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen-main.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.err.println("Screenshot: target/screen-main.png");
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Views that are not visible are skipped with all their children, so only what the screen
        // shows is listed, in tree order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

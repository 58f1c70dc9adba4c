/*
 * Splash screen that waits one second and then opens MainActivity, passing along a search key
 * taken from the launching link. onCreate notes a restart after a crash, parses the link and asks
 * the application to refresh. onResume starts the timer and onPause cancels it, and the timer's
 * onFinish calls finish, which launches MainActivity with custom animations.
 */
package com.veldavia.ringtone.remix;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

public class StartAcitivity extends Activity {
    private SplashCountDownTimer splashTimer;
    private String searchKey = "";

    /**
     * Creates a timer only if none is pending: 1000 ms in all, with 200 ms ticks that do nothing.
     */
    public void startSplashTimer() {
        if (splashTimer == null) {
            splashTimer = new SplashCountDownTimer(1000L, 200L);
            splashTimer.start();
        }
    }

    @Override
    public void finish() {
        // finish can also be reached directly, so a pending timer is cancelled here to stop a
        // second launch.
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is set because the launch goes through the application context rather than this
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundleAnimation = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                R.anim.show_main_activity, R.anim.hide_start_activity).toBundle();
        // A blank key is left out, so MainActivity gets no search extra.
        if (!AppUtils.isBlank(searchKey)) {
            intent.putExtra("onSearchKey", searchKey);
        }
        getApplicationContext().startActivity(intent, bundleAnimation);

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_starting);

        // detect a restart after a crash
        boolean restart = false;
        Intent intent = getIntent();
        String value = intent.getStringExtra("restart");
        // A restart shows the apology toast and skips the start event and the remote config fetch.
        if ("true".equals(value)) {
            restart = true;
            Toast.makeText(this, "Sorry, the application has unknown error.\nIt needs to restart...", Toast.LENGTH_LONG).show();

        }

        // take the search key from the opening link
        if (intent != null && intent.getData() != null) {
            String url = String.valueOf(intent.getData());
            // Tags are tried in this order, and the first found after position 0 wins.
            List<String> searchTags = Arrays.asList("/tim-kiem/", "/bai-hat/", "/danh-muc/", "/top-news", "/top-downloads");
            for (String tag : searchTags) {
                int pos = url.indexOf(tag);
                if (pos > 0) {
                    if (tag.equals("/top-news")) {
                        searchKey = "topnew";
                    } else if (tag.equals("/top-downloads")) {
                        searchKey = "topdown";
                    } else {
                        // The text after the tag becomes the keyword. For example,
                        // "abc-def_ghi.html" becomes "abc def ghi": ".html" is dropped and "_" and
                        // "-" turn into spaces; "%20", "+" and "." become spaces as well.
                        searchKey = url.substring(pos + tag.length());
                        searchKey = searchKey.replace(".html", "").replace("_", " ").replace("-", " ").replace("%20", " ").replace("+", " ").replace(".", " ");
                        // Collapses runs of spaces: three spaces become two on the first pass and
                        // one on the next.
                        while (searchKey.contains("  ")) {
                            searchKey = searchKey.replace("  ", " ");
                        }
                    }
                    break;
                }
            }
        }

        try {
            // A failed cast here is only logged; the logging block below repeats the cast without
            // a try.
            MainApplication mainApplication = (MainApplication) getApplication();
            mainApplication.setRefreshRequested(true);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        if (!restart) {
            MainApplication mainApplication = (MainApplication) getApplication();
            mainApplication.logEvent(StartAcitivity.class.getSimpleName());
            AppUtils.fetchRemoteConfig(this);
        }
    }

    @Override
    protected void onResume() {
        startSplashTimer();
        super.onResume();
    }

    /**
     * A screen that is left or rotated before the timer ends opens nothing; the timer starts
     * again when a screen resumes.
     */
    @Override
    protected void onPause() {
        // Nulled so the next onResume creates and starts a fresh one-second timer.
        if (splashTimer != null) {
            splashTimer.cancel();
            splashTimer = null;
        }
        super.onPause();
    }

    private class SplashCountDownTimer extends CountDownTimer {
        public SplashCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

}

/*
 * Exercises the ringtones tab together with the player singleton. It checks which rows are listed
 * and in what order, and how taps play, pause, resume or switch tracks. It also covers how row
 * icons and progress bars follow the player, how a recreated screen rewires the static adapter's
 * listeners, and when a tap opens the detail screen instead. Before each test the player is
 * stopped, the session count and lists are cleared, and the start is awaited. The adapter and
 * player outlive each test's activity, so tests install an adapter of their own or remove their
 * listener when done.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veldavia.ringtone.remix.adapter.ListRingtoneAdapter;
import com.veldavia.ringtone.remix.event.EventListener;
import com.veldavia.ringtone.remix.fragment.ListRingtoneFragment;
import com.veldavia.ringtone.remix.model.Ringtone;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtonesTabTest {
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();
    private MainActivity main;
    private RecyclerView list;

    /**
     * Starts the app and waits until the tab lists the server's ringtones and the start's list
     * updates are in (each rebuild resets the player's ringtone id): the stored default list's,
     * and the Remote Config one when its first fetch runs in this start.
     */
    @Before
    public void startApp() {
        AppHarness.mediaForAnySource();
        AppUtils.resetSessionCount();
        RingtonePlayer.getInstance().stop();
        AppUtils.clearAllLists(); // what earlier tests downloaded is gone with their files
        // 0 is Remote Config's no-fetch-yet status, so this start runs the first fetch and
        // broadcasts one update more.
        int updates = FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == 0 ? 2 : 1;
        main = AppHarness.startApp(null);
        list = main.findViewById(R.id.lv_ringtone);
        assertTrue(AppHarness.waitFor(() -> shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "UpdateListView".equals(i.getAction())).count() >= updates, 20000));
        // Runs the main looper's pending work so the adapter's updates are applied before rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names().contains("Summer Hit Remix"));
    }

    private List<String> names() {
        // A RecyclerView creates rows only when laid out, and only those that fit in 800 px, so
        // this lists the visible rows in screen order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.name_ring)).getText()));
        }
        return names;
    }

    private View row(String name) {
        // indexOf gives -1 for a name not on screen, and getChildAt(-1) returns null, so the
        // caller fails on first use of the row.
        return list.getChildAt(names().indexOf(name));
    }

    private static ShadowMediaPlayer media() {
        // Reads the player's MediaPlayer field directly to get its shadow, whose state and data
        // source the tests assert.
        return shadowOf(RingtonePlayer.getInstance().mediaPlayer);
    }

    private static void awaitState(State state) {
        assertTrue("player " + media().getState(), AppHarness.waitFor(() -> media().getState() == state, 5000));
    }

    private static DataSource storage(String path) {
        return DataSource.toDataSource(System.getProperty("ringtone.host") + "/ringstorage/" + path);
    }

    private int icon(String name) {
        ImageView icon = row(name).findViewById(R.id.icon_list_ringtone_status);
        // The resource id the status icon's drawable came from, which tells whether the playing,
        // normal or download icon is shown.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private Intent nextDetail() {
        Intent next;
        // Drains started activities in order until one targets DetailActivity. Others are
        // discarded, and null means none was started.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (DetailActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void tabShowsServerRingtonesTapPlaysFromStorageAndSecondTapPauses() {
        assertEquals(Arrays.asList("Summer Hit Remix", "Piano Dream", "Dance Floor Beat"), names());
        // The first tap on the name starts playback from the storage URL, and a second tap on the
        // same row pauses it.
        row("Summer Hit Remix").findViewById(R.id.name_ring).performClick();
        awaitState(State.STARTED);
        assertEquals(storage("US/remix/summer_hit_remix.mp3"), media().getDataSource());
        row("Summer Hit Remix").findViewById(R.id.name_ring).performClick();
        awaitState(State.PAUSED);
    }

    /**
     * The tab's adapter is static, so lists of apps started by earlier tests in this JVM still
     * observe it and rebind the player's views; rows of an adapter of this list's own avoid that.
     */
    private void showOwnAdapter() {
        list.setAdapter(new ListRingtoneAdapter(main, new ArrayList<>(Arrays.asList(
                Ringtone.newRingtone("101", "Summer Hit Remix", "US/remix/summer_hit_remix.mp3"),
                Ringtone.newRingtone("102", "Piano Dream", "US/piano/piano_dream.mp3"),
                Ringtone.newRingtone("103", "Dance Floor Beat", "US/dance/dance_floor_beat.mp3"))), list));
    }

    @Test
    public void tapsPlayPauseResumeAndAnotherRowStopsTheFirst() {
        showOwnAdapter();
        row("Piano Dream").findViewById(R.id.layout_icon_left).performClick();
        awaitState(State.STARTED);
        // The row's progress bar moves as the clock runs (the player updates it every 600 ms).
        assertTrue(AppHarness.waitFor(() -> {
            // Each poll advances the main looper 700 ms, longer than the update period, so at
            // least one progress update runs per poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            ProgressBar bar = row("Piano Dream").findViewById(R.id.progressBarTimeRingDetail);
            return bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0;
        }, 5000));
        assertEquals(R.drawable.icon_playing, icon("Piano Dream"));

        // A tap on the left icon pauses, and a tap on the name of the same paused row resumes.
        row("Piano Dream").findViewById(R.id.layout_icon_left).performClick();
        awaitState(State.PAUSED);
        assertFalse(RingtonePlayer.getInstance().isPlaying());
        row("Piano Dream").findViewById(R.id.name_ring).performClick();
        awaitState(State.STARTED);
        assertTrue(RingtonePlayer.getInstance().isPlaying());

        // Tapping another row switches the data source. It must leave the first row with the
        // normal icon and its progress bar hidden.
        row("Dance Floor Beat").findViewById(R.id.name_ring).performClick();
        assertTrue(AppHarness.waitFor(() -> storage("US/dance/dance_floor_beat.mp3").equals(media().getDataSource())
                && media().getState() == State.STARTED, 5000));
        assertEquals(103, RingtonePlayer.getInstance().getRingtoneId());
        assertEquals(R.drawable.icon_normal, icon("Piano Dream"));
        assertEquals(View.GONE, row("Piano Dream").findViewById(R.id.progressBarTimeRingDetail).getVisibility());
        assertEquals(R.drawable.icon_playing, icon("Dance Floor Beat"));
    }

    /** Waits for the player's worker thread alone, leaving the main looper's callbacks queued. */
    private static void awaitPreparing(String path) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, with Thread.sleep so the looper is never
        // idled. It stops early once the player is preparing that path, and afterwards only the
        // data source is asserted.
        for (int i = 0; i < 100 && !(media().getState() == State.PREPARING && storage(path).equals(media().getDataSource())); i++) {
            Thread.sleep(50);
        }
        assertEquals(storage(path), media().getDataSource());
    }

    @Test
    public void aRowTappedWhileAnotherPreparesPlaysOnWithNoLateTimeout() throws InterruptedException {
        showOwnAdapter();
        List<Ringtone> errors = new ArrayList<>();
        RingtonePlayer.getInstance().addListener("test", new RingtonePlayer.PlaybackListener() {
            @Override public void onBeforePlay(Ringtone item) { }
            @Override public void onPlay(Ringtone item) { }
            @Override public void onPause(Ringtone item) { }
            @Override public void onNormal(Ringtone item) { }
            @Override public void onError(Ringtone item) { errors.add(item); }
        });
        try {
            row("Piano Dream").findViewById(R.id.name_ring).performClick();
            awaitPreparing("US/piano/piano_dream.mp3");
            // The second row is tapped while the first still prepares, so the first prepare's
            // queued callbacks are still pending.
            row("Dance Floor Beat").findViewById(R.id.name_ring).performClick();
            awaitPreparing("US/dance/dance_floor_beat.mp3");
            awaitState(State.STARTED);
            // Advances the main looper 11 s so any timeout queued for the abandoned prepare would
            // fire. The 500 ms pause lets background work settle before checking that no error
            // came and playback goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            AppHarness.waitFor(() -> false, 500);
            assertEquals(new ArrayList<>(), errors);
            assertEquals(State.STARTED, media().getState());
        } finally {
            // The player is shared with later tests, so the listener is removed even when an
            // assert fails.
            RingtonePlayer.getInstance().removeListener("test");
        }
    }

    @Test
    public void aRecreatedScreenListsThroughItsOwnAdapterAndListener() {
        // A second MainActivity is built on the same intent so its controller can recreate it. The
        // listener its tab fragment holds is kept to check that recreation drops it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        EventListener<Ringtone> before = tabFragment(controller.get()).listener;
        controller.recreate();
        MainActivity again = controller.get();
        RecyclerView shown = again.findViewById(R.id.lv_ringtone);
        // The new list's adapter must be bound to the new activity, and the static listener list
        // must swap the old fragment's listener for the new one.
        assertSame(again, ((ListRingtoneAdapter) shown.getAdapter()).getActivity());
        assertFalse(ListRingtoneAdapter.getUpdateEventListeners().contains(before));
        assertTrue(ListRingtoneAdapter.getUpdateEventListeners().contains(tabFragment(again).listener));
    }

    private static ListRingtoneFragment tabFragment(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        return (ListRingtoneFragment) pager.getAdapter().instantiateItem(pager, 0);
    }

    @Test
    public void updateListViewPutsDownloadedFirstAndDropsDuplicates() throws Exception {
        File dir = main.getFilesDir();
        File piano = new File(dir, "piano.mp3");
        File bell = new File(dir, "bell.mp3");
        assertTrue(piano.createNewFile() && bell.createNewFile());
        // Stores two downloaded ringtones in the cache prefs set as their string forms: one
        // matching a server ringtone's id and name, one only local.
        AppPrefs.getInstance().putStringSet("RINGTONE_CACHE_DATA", new HashSet<>(Arrays.asList(
                Ringtone.newRingtone("102", "Piano Dream", "US/piano/piano_dream.mp3")
                        .setFile(piano.getPath()).setIndex(1).toString(),
                Ringtone.newRingtone("7", "My Bell", "OT/bell.mp3").setFile(bell.getPath()).setIndex(2).toString())));
        // Clearing the lists makes the tab's next update build its list again from these prefs.
        AppUtils.clearAllLists();

        main.sendBroadcast(new Intent("UpdateListView").putExtra("TabName", "FAVORITE"));
        // A FAVORITE update must leave this tab unchanged. The 300 ms wait never succeeds and
        // serves as a pause.
        AppHarness.waitFor(() -> false, 300);
        assertEquals(Arrays.asList("Summer Hit Remix", "Piano Dream", "Dance Floor Beat"), names());

        main.sendBroadcast(new Intent("UpdateListView").putExtra("TabName", "LISTRINGTONE"));
        // Downloaded ringtones come first, and Piano Dream appears only once.
        List<String> merged = Arrays.asList("My Bell", "Piano Dream", "Summer Hit Remix", "Dance Floor Beat");
        AppHarness.waitFor(() -> names().equals(merged), 3000);
        assertEquals(merged, names());
        assertEquals(R.drawable.icon_download, icon("My Bell"));
    }

    @Test
    public void arrowOpensDetailAndAfterMaxListenTapOpensDetailInsteadOfPlaying() {
        // The arrow opens DetailActivity with the ringtone as JSON in ring_data and isPlay false.
        row("Piano Dream").findViewById(R.id.btn_taget).performClick();
        Intent detail = nextDetail();
        assertEquals("102", new com.google.gson.Gson()
                .fromJson(detail.getStringExtra("ring_data"), Ringtone.class).id());
        assertFalse(detail.getBooleanExtra("isPlay", true));

        // With supportInter on and max_listen at 2, the first name tap still plays. The next one
        // opens detail with isPlay true and leaves the player stopped.
        AppPrefs.getInstance().put("supportInter", true).put("max_listen", 2).clearCache();
        showOwnAdapter();
        row("Summer Hit Remix").findViewById(R.id.name_ring).performClick();
        awaitState(State.STARTED);
        assertEquals(101, RingtonePlayer.getInstance().getRingtoneId());

        row("Dance Floor Beat").findViewById(R.id.name_ring).performClick();
        detail = nextDetail();
        assertTrue(detail.getStringExtra("ring_data").contains("Dance Floor Beat"));
        assertTrue(detail.getBooleanExtra("isPlay", false));
        assertFalse(RingtonePlayer.getInstance().isPlaying());
    }
}

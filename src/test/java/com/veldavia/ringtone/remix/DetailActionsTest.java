/*
 * Drives DetailActivity end to end against the class-rule server. It opens ringtones from the
 * Ringtones tab, then plays, pauses, sets an alarm, downloads, favorites and unfavorites them. It
 * also covers the permission dialog, no network, a file the server lacks, the saved-file naming
 * rule and the comma-delimited favorite id store. Before each test, LegacyMedia is registered as
 * the media provider so inserted rows keep their _data path and can be read back. The helpers lay
 * out a tab's RecyclerView, read the Ringtone tagged on a row's arrow button and build
 * DetailActivity from the intent that button starts.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavia.ringtone.remix.category.RingtoneCategory;
import com.veldavia.ringtone.remix.fragment.ListRingtoneFragment;
import com.veldavia.ringtone.remix.model.Ringtone;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DetailActionsTest {
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();
    final Application app = RuntimeEnvironment.getApplication();
    final LegacyMedia media = new LegacyMedia();

    /** The media store as a device shows it to an app targeting API 28 (Robolectric's refuses _data). */
    public static class LegacyMedia extends ContentProvider {
        /**
         * Rows are keyed by a 1-based id in insertion order; that id is the last path segment of
         * the Uri that insert returns.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Queries return no cursor and updates change nothing; only insert, delete, getType and
         * openFile act on the rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return row(u).getAsString(MediaStore.MediaColumns.MIME_TYPE); }

        @Override public synchronized Uri insert(Uri u, ContentValues v) {
            // The new id is the row count after insertion, e.g. the third insert is stored under 3
            // and returns the Uri ending in 3.
            rows.put(rows.size() + 1L, v);
            return ContentUris.withAppendedId(u, rows.size());
        }

        @Override public synchronized int delete(Uri u, String s, String[] a) {
            int before = rows.size();
            // Deletes every row whose _data equals the first selection argument, ignoring the Uri
            // and the selection text, and returns how many rows went.
            rows.values().removeIf(row -> a[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        /**
         * Serves the file at the row's _data path read-only, so readers of the content Uri get the
         * bytes the app wrote.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(row(u).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        ContentValues row(Uri u) {
            return rows.get(ContentUris.parseId(u));
        }
    }

    @Before
    public void host() {
        // Replaces the media authority for this test, so the app's inserts, deletes and opens land
        // in this instance's map.
        ShadowContentResolver.registerProviderInternal("media", media);
        AppHarness.mediaForAnySource();
        AppUtils.clearAllLists(); // what earlier tests downloaded is gone with their files
    }

    /** The Ringtones list, or the Favorites list, laid out. */
    static RecyclerView list(MainActivity main, int tab) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        RecyclerView list = page.getView().findViewById(R.id.lv_ringtone);
        // Measuring and laying out at 480 by 4000 pixels makes the layout manager bind rows, so
        // findViewByPosition returns views for the first positions rather than null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static View row(MainActivity main, int tab, int position) {
        return list(main, tab).getLayoutManager().findViewByPosition(position);
    }

    static Ringtone ringtone(View row) {
        // Each row's arrow button carries its Ringtone as a tag; reading it is how the tests learn
        // which ringtone a row shows.
        return (Ringtone) row.findViewById(R.id.btn_taget).getTag(R.id.id_set_tag_save_ringtone);
    }

    /** Waits for the server's ringtones in the Ringtones tab, then opens the row's arrow. */
    static ActivityController<DetailActivity> openDetail(MainActivity main, int position) {
        // The three-character id is the check that the server's list has arrived in that row; the
        // wait lasts up to 20 seconds.
        assertTrue(AppHarness.waitFor(() -> ringtone(row(main, 0, position)).id().length() == 3, 20000));
        row(main, 0, position).findViewById(R.id.btn_taget).performClick();
        // The click starts DetailActivity through the application; the recorded intent is consumed
        // here so later calls see only newer starts.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(DetailActivity.class, next).setup();
    }

    static int iconOf(View view, int id) {
        // Compares icons by the drawable resource the ImageView's drawable was created from.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String toastAfter(DetailActivity detail) {
        // The latest toast is read only once the activity is finishing, waiting up to 10 seconds.
        assertTrue("closed through the ad dismissal", AppHarness.waitFor(detail::isFinishing, 10000));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void fromStartPlayPauseSetAlarmDownloadAnotherAndFavoriteAThird() {
        // Storage is granted before start, so the set and download actions below can write their
        // files.
        shadowOf(app).grantPermissions(AppHarness.STORAGE);
        MainActivity main = AppHarness.startApp(null);

        DetailActivity alarm = openDetail(main, 0).get();
        alarm.findViewById(R.id.icon_playing_status).performClick();
        // The play button toggles: the first click must start the controller and the second must
        // stop it, each within 5 seconds.
        assertTrue(AppHarness.waitFor(alarm.controller::isPlaying, 5000));
        alarm.findViewById(R.id.icon_playing_status).performClick();
        assertTrue(AppHarness.waitFor(() -> !alarm.controller.isPlaying(), 5000));
        String id = alarm.ringtone.id();
        alarm.findViewById(R.id.icon_set_alarm).performClick();
        assertEquals("Set as your alarm", toastAfter(alarm));
        // The default alarm Uri points at a LegacyMedia row, whose _data must name a non-empty
        // file in an alarms folder and which must be flagged as an alarm.
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        File file = new File(media.row(row).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(file.getPath(), file.length() > 0 && file.getParent().endsWith("/alarms"));
        assertTrue(media.row(row).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(id, AppPrefs.getInstance().getString("key_save_alarm", ""));

        DetailActivity download = openDetail(main, 1).get();
        String name = download.ringtone.name();
        download.findViewById(R.id.text_download).performClick();
        assertEquals("Download complete", toastAfter(download));
        // One download adds exactly one RINGTONE_CACHE_DATA entry, and the downloaded ringtone
        // then shows first in the Ringtones tab with the download icon.
        assertEquals(1, AppPrefs.getInstance().getStringSetOrEmpty("RINGTONE_CACHE_DATA").size());
        View downloaded = row(main, 0, 0);
        assertEquals(name, ((TextView) downloaded.findViewById(R.id.name_ring)).getText().toString());
        assertEquals(R.drawable.icon_download, iconOf(downloaded, R.id.icon_list_ringtone_status));
        // The server counts requests on this per-id report path; exactly one must arrive.
        String report = "/download/" + download.ringtone.id() + "?";
        assertEquals(1, server.count(report));

        DetailActivity favorite = openDetail(main, 2).get();
        favorite.findViewById(R.id.icon_favorite).performClick();
        // Tapping the icon fills it and writes the id, wrapped in commas, to id_favorite.txt and
        // the URL to data_favorite.json.
        assertEquals(R.drawable.favorite_pre, iconOf(favorite.getWindow().getDecorView(), R.id.icon_favorite));
        assertTrue(AppUtils.readCacheFile(app, "id_favorite.txt").contains("," + favorite.ringtone.id() + ","));
        assertTrue(AppUtils.readCacheFile(app, "data_favorite.json").contains(favorite.ringtone.url()));
        // Going back lets the Favorites tab, index 1, show the new favorite as its first row.
        favorite.onBackPressed();
        TextView listed = row(main, 1, 0).findViewById(R.id.name_ring);
        assertEquals(favorite.ringtone.name(), listed.getText().toString());

        // Reopening the same ringtone reads the stored state, so the icon starts filled; the text
        // button then toggles it off, removing both cache entries and the Favorites row.
        DetailActivity again = openDetail(main, 2).get();
        assertEquals(R.drawable.favorite_pre, iconOf(again.getWindow().getDecorView(), R.id.icon_favorite));
        again.findViewById(R.id.text_favorite).performClick();
        assertEquals(R.drawable.favorite, iconOf(again.getWindow().getDecorView(), R.id.icon_favorite));
        assertFalse(AppUtils.readCacheFile(app, "id_favorite.txt").contains("," + again.ringtone.id() + ","));
        assertFalse(AppUtils.readCacheFile(app, "data_favorite.json").contains(again.ringtone.url()));
        assertEquals(0, list(main, 1).getAdapter().getItemCount());
    }

    @Test
    public void withoutAccessTheDialogAsksAndThePendingSetRunsOnceGranted() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS errored for this uid and storage not granted, setting the alarm asks
        // first through DialogPermissionConfirm.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity main = AppHarness.startApp(null);
        ActivityController<DetailActivity> controller = openDetail(main, 0);
        DetailActivity detail = controller.get();

        detail.findViewById(R.id.icon_set_alarm).performClick();
        Intent ask = shadowOf(detail).getNextStartedActivity();
        assertEquals(DialogPermissionConfirm.class.getName(), ask.getComponent().getClassName());
        // Answering no only shows a toast; nothing is set.
        Robolectric.buildActivity(DialogPermissionConfirm.class, ask).setup().get().findViewById(R.id.btn_no).performClick();
        assertTrue(AppHarness.waitFor(() -> "The ringtone can't be set without permission".equals(ShadowToast.getTextOfLatestToast()), 3000));

        detail.findViewById(R.id.icon_set_alarm).performClick();
        ask = shadowOf(detail).getNextStartedActivity();
        // Answering yes requests storage plus one more permission in a single call and opens the
        // system write-settings screen, while no media row exists yet.
        Robolectric.buildActivity(DialogPermissionConfirm.class, ask).setup().get().findViewById(R.id.btn_yes).performClick();
        assertTrue(AppHarness.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 3000));
        assertEquals(AppHarness.STORAGE.length + 1, shadowOf(detail).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(detail).getNextStartedActivity().getAction());
        assertEquals(0, media.rows.size());

        shadowOf(app).grantPermissions(AppHarness.STORAGE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A pause-resume cycle after both accesses are granted runs the pending set once; the
        // second cycle must add no toast and leave one row, so the pending action is cleared after
        // running.
        controller.pause().resume();
        assertEquals("Set as your alarm", toastAfter(detail));
        int toasts = ShadowToast.shownToastCount();
        controller.pause().resume();
        // A condition that is never true turns waitFor into a 300 ms pause that lets any stray
        // work run.
        AppHarness.waitFor(() -> false, 300);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, media.rows.size());
    }

    @Test
    public void anOnlineSetWithNoNetworkAsksToConnect() {
        shadowOf(app).grantPermissions(AppHarness.STORAGE);
        MainActivity main = AppHarness.startApp(null);
        DetailActivity detail = openDetail(main, 0).get();
        // A null active network makes the online set stop with a toast; the screen stays open and
        // nothing is inserted.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        detail.findViewById(R.id.icon_set_call).performClick();
        assertTrue(AppHarness.waitFor(() -> "No internet connection. Please connect and try again.".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertFalse(detail.isFinishing());
        assertEquals(0, media.rows.size());
    }

    @Test
    public void aDownloadWhoseFileTheServerLacksIsNotListed() {
        shadowOf(app).grantPermissions(AppHarness.STORAGE);
        // Waits for config, then builds DetailActivity straight from a ring_data extra, bypassing
        // the list.
        AppHarness.awaitConfig();
        Intent intent = new Intent().putExtra("ring_data", Ringtone.newRingtone("77", "Gone", "OT/gone.mp3").toString());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.text_download).performClick();
        // At least two 404 requests for the missing file must reach the server; after a further
        // 500 ms, nothing may have been cached.
        assertTrue(AppHarness.waitFor(() -> server.count("gone.mp3 404") >= 2, 10000));
        AppHarness.waitFor(() -> false, 500);
        assertTrue(AppPrefs.getInstance().getStringSetOrEmpty("RINGTONE_CACHE_DATA").isEmpty());
    }

    /**
     * Writes a 3-byte local file as the ringtone's source, asks AppUtils where it would be saved,
     * and returns folder and name.
     */
    static String savedName(String url, RingtoneCategory category) throws IOException {
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.mp3");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        File saved = AppUtils.getRingtoneFile(RuntimeEnvironment.getApplication(),
                Ringtone.newRingtone("1", "One", url).setFile(local.getPath()), category);
        return saved.getParentFile().getName() + "/" + saved.getName();
    }

    @Test
    public void theSavedFileIsNamedFromTheUrlUnderTheCategoryFolder() throws IOException {
        // The folder follows the category and the name adds a category prefix to the URL's last
        // segment: musicFunky Beat.mp3?x=1 becomes ntf_funkybeat.mp3, and Music_Box.mp3 becomes
        // alm_music_box.mp3.
        assertEquals("Ringtones/ring_summer_hit_remix.mp3", savedName("US/remix/summer_hit_remix.mp3", RingtoneCategory.RINGTONE));
        assertEquals("notifications/ntf_funkybeat.mp3", savedName("http://h/x/musicFunky Beat.mp3?x=1", RingtoneCategory.NOTIFICATION));
        assertEquals("alarms/alm_music_box.mp3", savedName("Music_Box.mp3", RingtoneCategory.ALARM));
    }

    static DetailActivity favoriteTapped(String id) {
        Intent intent = new Intent().putExtra("ring_data", Ringtone.newRingtone(id, "Tone " + id, "OT/" + id + ".mp3").toString());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.icon_favorite).performClick();
        return detail;
    }

    @Test
    public void favoriteIdsStayCommaDelimitedAcrossRestarts() {
        // Clearing the static cache forces getDataIdFavorite to read id_favorite.txt again.
        ListRingtoneFragment.dataIdFavorite = null;
        favoriteTapped("42");
        // Ids are wrapped in commas, so a lookup for ,4, cannot match the stored 42.
        assertEquals(",42,", ListRingtoneFragment.getDataIdFavorite(app));
        ListRingtoneFragment.dataIdFavorite = null; // a new process reads id_favorite.txt
        favoriteTapped("7");
        ListRingtoneFragment.dataIdFavorite = null;
        // After the second id, the stored text splits into an empty first element, 42 and 7; null
        // or blank input gives an empty list.
        assertEquals(Arrays.asList("", "42", "7"), AppUtils.splitToList(ListRingtoneFragment.getDataIdFavorite(app).trim()));
        assertTrue(AppUtils.splitToList(null).isEmpty());
        assertTrue(AppUtils.splitToList(" \n").isEmpty());
    }
}

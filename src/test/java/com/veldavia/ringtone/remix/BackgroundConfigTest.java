/*
 * Checks the order of the requests the first start makes: the config, then the country lookup,
 * then the country's default ringtones, then the storage checks and the origin storage. AsyncTasks
 * are held back from startApp until release(), which runs after the activities are up, and the
 * server log is then searched for each request's first line.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.HttpFetcher;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundConfigTest {
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();
    /**
     * Guarded by its own monitor, so the executor and release() see the same list and flag.
     */
    private static final List<Runnable> held = new ArrayList<>();
    private static boolean released;

    @BeforeClass
    public static void holdBackgroundLoad() {
        // Cleared so every request in the test reaches the server and shows in its log.
        HttpFetcher.clearCache();
        // On a device the launcher's activity is up long before the config arrives from the
        // network; the host creates it seconds later, so the background load waits for it here.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (held) {
                if (!released) {
                    held.add(task);
                    return;
                }
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
    }

    private static void release() {
        synchronized (held) {
            released = true;
            // Submitted while the lock is held, so a task arriving now waits until the held ones
            // are queued, and order is kept.
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        }
    }

    private static int indexOf(List<String> log, String part) {
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).contains(part)) {
                return i;
            }
        }
        // Returns -1 when no line contains the part; the order checks below compare these first
        // positions.
        return -1;
    }

    @Test
    public void cleanStartLoadsConfigCountryDefaultsChecksAndOriginStorage() {
        String host = System.getProperty("ringtone.host");
        AppHarness.startApp(null);
        release();
        assertTrue(AppHarness.waitFor(() -> indexOf(server.log(), "/originstorage/get-storage.php?lang=en_US&token=") >= 0, 20000));
        List<String> log = server.log();
        int config = indexOf(log, "GET /configstorage/");
        int country = indexOf(log, "GET /country?lang=en 200");
        int defaults = indexOf(log, "/minringtone/rest/defaultinfo?country=US&page=0&config=true&token=");
        // Config before country before defaults shows each step waited for the one before; the
        // whole log is the failure message.
        assertTrue(log.toString(), config >= 0 && config < country && country < defaults);
        // No request goes to the backup config path, since the primary served the config.
        assertEquals(-1, indexOf(log, "GET /configs/"));
        assertTrue(indexOf(log, "GET /ringstorage/check.txt 200") > defaults);
        assertTrue(indexOf(log, "GET /ringtonegz/check.txt 200") > defaults);

        AppPrefs prefs = AppPrefs.getInstance();
        assertEquals(host + "/minringtone/rest/", prefs.getString("setting_domain", ""));
        assertEquals(host + "/ringstorage/", prefs.getString("setting_storage", ""));
        assertEquals("US", prefs.getString("setting_country", ""));
        assertTrue(prefs.isFullData());
        // The country's default ringtones, newest first from index 1000.
        String summerHit = prefs.getStringSetOrEmpty("DEFAULT_ONLINE_CACHE_DATA").stream()
                .filter(s -> s.contains("Summer Hit Remix")).findFirst().orElse("");
        assertTrue(summerHit, summerHit.contains("\"index\":1000"));
        assertEquals("en_US", ApiConfig.getInstance().getLangCountry());
        // A relative sound path resolves against the storage the config named.
        assertEquals(host + "/ringstorage/", ApiConfig.getInstance().getStorage("US/remix/a.mp3"));
    }
}

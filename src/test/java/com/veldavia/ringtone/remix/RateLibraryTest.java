/*
 * Covers the app.rate classes that the rating dialog uses. Its image download task must not cache
 * bytes that fail to decode. Its app-list parser must keep entries only up to the first one
 * without an id. Its id tables must hold the same values as the app's generated R fields.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageView;

import app.rate.AppUtils;
import app.rate.LayoutIds;
import app.rate.StringIds;
import app.rate.ViewIds;
import app.rate.loader.HttpHelper;
import app.rate.loader.ImageDownloadTask;
import app.rate.loader.ImageRequest;
import app.rate.model.AppItem;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** app.rate's parts that the rating dialog rests on. */
@RunWith(RobolectricTestRunner.class)
public class RateLibraryTest {
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();

    /**
     * Each test's Application starts its config load; it ends in this test, so it cannot store a
     * list in the prefs of the next class's first start.
     */
    @After
    public void awaitStartupLoad() {
        AppHarness.awaitConfig();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIconThatDoesNotDecodeLeavesNoCacheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("ringtone.host") + "/ringstorage/US/remix/summer_hit_remix.mp3";
        // The task writes to an images folder named by setFolder, and get waits up to 10 s for it
        // to finish.
        ImageDownloadTask.create(ImageRequest.create(app, new ImageView(app)).setFolder("rate")).execute(url).get(10, TimeUnit.SECONDS);
        // Native graphics makes decoding real. The server count shows the MP3 was served once with
        // 200, so the absent file comes from the failed decode.
        assertTrue(AppHarness.waitFor(() -> server.count("summer_hit_remix.mp3 200") == 1, 5000));
        assertFalse(new File(AppUtils.getAppDir(app, "images", "rate"), "summer_hit_remix.mp3").exists());
    }

    @Test
    public void parseAppsKeepsAppsUntilOneLacksAField() {
        // Four entries: a full one, one with no name, one with no id, and a full one after it.
        List<AppItem> apps = HttpHelper.parseApps("{\"data\":["
                + "{\"id\":\"11\",\"name\":\"Drum Pad\",\"url\":\"com.example.drumpad\",\"images\":\"a/drum.png\"},"
                + "{\"id\":\"12\",\"url\":\"http://apps.example/piano\",\"images\":\"a/piano.png\"},"
                + "{\"name\":\"No id\",\"url\":\"com.example.noid\",\"images\":\"a/x.png\"},"
                + "{\"id\":\"14\",\"name\":\"After\",\"url\":\"com.example.after\",\"images\":\"a/y.png\"}]}");
        // Parsing keeps the first two and stops at the entry without an id, dropping the complete
        // entry after it as well.
        assertEquals(2, apps.size());
        assertEquals("11", apps.get(0).getId());
        assertEquals("Drum Pad", apps.get(0).getName());
        assertEquals("com.example.drumpad", apps.get(0).getUrl());
        assertEquals("a/drum.png", apps.get(0).getImages());
        // The entry without a name is kept, with the name Test.
        assertEquals("Test", apps.get(1).getName());
        // Text that is not JSON, or JSON without a data array, gives an empty list rather than an
        // exception.
        assertTrue(HttpHelper.parseApps("not found\n").isEmpty());
        assertTrue(HttpHelper.parseApps("{\"status\":\"error\"}").isEmpty());
    }

    @Test
    public void rateIdTablesMatchTheAppResources() throws Exception {
        assertSameValues(ViewIds.class, R.id.class);
        assertSameValues(LayoutIds.class, R.layout.class);
        assertSameValues(StringIds.class, R.string.class);
    }

    private static void assertSameValues(Class<?> table, Class<?> resources) throws Exception {
        // Every public field of the table is read as a static int and compared with the same-named
        // field of the R class. A name that R lacks throws NoSuchFieldException and fails the
        // test. The message names the table and field.
        for (Field field : table.getFields()) {
            assertEquals(table.getSimpleName() + "." + field.getName(),
                    field.getInt(null), resources.getField(field.getName()).getInt(null));
        }
    }
}

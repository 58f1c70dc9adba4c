/*
 * Robolectric tests that drive SearchActivity end to end against the AppHarness.Server rule, whose
 * request log requests() counts by URL fragments. openSearch turns the intent another screen
 * started into a resumed, visible and focused SearchActivity. list() lays out the RecyclerView
 * before each read, so row() and texts() can find bound rows. awaitRows and awaitLoaded poll
 * through AppHarness.waitFor, and a new search is started only after awaitLoaded. Two tests
 * replace the JVM-wide default ResponseCache to watch or slow requests, and they always reset it
 * to null in a finally block so later requests are unaffected.
 */
package com.veldavia.ringtone.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavia.ringtone.remix.adapter.ListProclivityAdapter;
import com.veldavia.ringtone.remix.adapter.ListRingtoneAdapter;
import com.veldavia.ringtone.remix.model.Ringtone;
import com.veldavia.ringtone.remix.ui.SearchAutoCompleteTextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * A ClassRule, so one server instance wraps every test in this class, and requests() counts
     * the lines of its shared log.
     */
    @ClassRule
    public static final AppHarness.Server server = new AppHarness.Server();

    /** Opens the SearchActivity the given activity started, in a shown and focused window. */
    private static SearchActivity openSearch(Intent next) {
        // Fails here, with the class name, if the click or link started some other screen, rather
        // than later in a view lookup.
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible, with
        // the given intent as its own.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, next).setup();
        // The host leaves windows hidden and unfocused, where no dropdown opens.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /**
     * Measures and lays out the list at a fixed 480×3000 px on every call, so the rows of whatever
     * adapter is current are bound; row() and texts() rely on this to find view holders.
     */
    private static RecyclerView list(SearchActivity search) {
        RecyclerView list = search.findViewById(R.id.list_search_ringtone);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list;
    }

    /**
     * Throws a NullPointerException when no holder is bound at that position.
     */
    private static View row(SearchActivity search, int position) {
        return list(search).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the shown rows, "|"-joined. */
    private static String texts(SearchActivity search) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list(search).getAdapter().getItemCount(); i++) {
            View view = row(search, i);
            // A row that is itself a TextView gives its own text; any other row gives the text of
            // its name_ring child.
            TextView text = view instanceof TextView ? (TextView) view : view.findViewById(R.id.name_ring);
            // For three ringtone rows this gives "Summer Hit Remix|Piano Dream|Dance Floor Beat";
            // an empty adapter gives "".
            texts.append(i == 0 ? "" : "|").append(text.getText());
        }
        return texts.toString();
    }

    /** Waits until the list holds rows of the given kind whose texts pass the check. */
    private static void awaitRows(SearchActivity search, Class<?> kind, Predicate<String> check) {
        // Polls for up to 10 s; the result is ignored so that the assertion below can report the
        // adapter's class and the texts if the wait times out.
        AppHarness.waitFor(() -> kind.isInstance(list(search).getAdapter()) && check.test(texts(search)), 10000);
        assertTrue(kind.getSimpleName() + ": " + texts(search), kind.isInstance(list(search).getAdapter()) && check.test(texts(search)));
    }

    /**
     * Waits until no page is on its way (the loading bar hides and no task runs). A short list
     * asks for its next page as it is laid out, and a new search waits for that page: pages are
     * counted on the tasks' own threads.
     */
    private static void awaitLoaded(SearchActivity search) {
        View loading = search.findViewById(R.id.progress_bar_loading);
        // On Android AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so getActiveCount
        // shows whether any task is still running.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        assertTrue(AppHarness.waitFor(() -> loading.getVisibility() != View.VISIBLE && tasks.getActiveCount() == 0, 10000));
    }

    private static long requests(String... parts) {
        // Counts the log lines that contain every given fragment; for example,
        // "/ringtones?q=remix&" with "offset=20&limit=20&" matches only the second page of the
        // "remix" search. With no fragments, every line counts.
        return server.log().stream().filter(line -> java.util.Arrays.stream(parts).allMatch(line::contains)).count();
    }

    @Test
    public void searchFromMainSuggestsSearchesPagesAndPlays() {
        AppHarness.mediaForAnySource();
        MainActivity main = AppHarness.startApp(null);
        main.findViewById(R.id.search_btn).performClick();
        // The search button must start SearchActivity; openSearch checks this and opens it.
        SearchActivity search = openSearch(shadowOf(main).getNextStartedActivity());
        // With an empty box the list shows the trends adapter: its heading, the three top lists
        // and then the trend words.
        awaitRows(search, ListProclivityAdapter.class,
                t -> t.startsWith("SEARCH TRENDS|Top new|Top downloads|Top new in the world|remix|piano"));

        SearchAutoCompleteTextView box = search.findViewById(R.id.input_search);
        box.requestFocus();
        // The host filters at once on the main thread: the indicator is read as the suggestions'
        // request goes out.
        View indicator = search.findViewById(R.id.pb_loading_indicator);
        List<Integer> shown = new ArrayList<>();
        // The default HttpURLConnection consults the default ResponseCache before each request, so
        // get() sees every request; returning null means nothing is cached, and the request still
        // goes to the server.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Page requests run on AsyncTask threads and are not recorded; only the request
                // made inside setText on the main thread is.
                if (Looper.getMainLooper().isCurrentThread()) {
                    shown.add(indicator.getVisibility());
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            box.setText("pia");
        } finally {
            // Reset even if setText throws, since the default cache is JVM-wide and would
            // otherwise watch every later request.
            ResponseCache.setDefault(null);
        }
        // Exactly one main-thread request, made while the indicator was visible; by the time
        // setText returns, the indicator is gone again.
        assertEquals(Collections.singletonList(View.VISIBLE), shown);
        assertEquals(View.GONE, indicator.getVisibility());
        assertTrue(AppHarness.waitFor(box::isPopupShowing, 5000));
        // AutoCompleteTextView keeps its ListPopupWindow in the private mPopup field with no
        // public getter, so it is read by reflection.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
        // The result is ignored: if no suggestion row appears, getChildAt(0) below fails.
        AppHarness.waitFor(() -> suggestions.getChildCount() > 0, 2000);
        assertEquals("Piano Dream", ((TextView) suggestions.getChildAt(0)).getText().toString());
        // Clicking the first suggestion copies its text into the box and runs the search for it.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("Piano Dream", box.getText().toString());
        awaitRows(search, ListRingtoneAdapter.class, "Piano Dream"::equals);
        awaitLoaded(search);

        box.setText("remix");
        // Enter, pressed down and up on the box, starts the search for "remix".
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        awaitRows(search, ListRingtoneAdapter.class, t -> t.contains("Summer Hit Remix"));
        // The first page of "remix" holds four ringtones.
        assertEquals(4, list(search).getAdapter().getItemCount());
        // Four rows fill less than the screen, so its end is reached and page 2 (empty) asked for.
        list(search).scrollBy(0, 200);
        awaitLoaded(search);
        // Exactly one request for the second page: with a limit of 20, offset 20 is page 2.
        assertEquals(1, requests("/ringtones?q=remix&", "offset=20&limit=20&"));
        // An empty page is announced with the no_record toast.
        assertEquals(search.getString(R.string.no_record), ShadowToast.getTextOfLatestToast());

        row(search, 0).findViewById(R.id.name_ring).performClick();
        assertTrue(AppHarness.waitFor(() -> RingtonePlayer.getInstance().isPlaying(), 10000));

        search.onBackPressed();
        // Back from results clears the box and returns to the trends instead of leaving.
        assertEquals("", box.getText().toString());
        awaitRows(search, ListProclivityAdapter.class, t -> true);
        // With no active network, the search button opens DialogRequireInternet instead of
        // searching.
        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // toastShowCount is a static field, so a value left over from an earlier step or test
        // would carry over; it is set to 0 first.
        NetworkUtil.toastShowCount = 0;
        search.findViewById(R.id.button_search_top).performClick();
        // Runs the posted main-looper work so that the dialog activity has been started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogRequireInternet.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        search.onBackPressed();
        // A second back, with the trends showing, finishes the activity.
        assertTrue(search.isFinishing());
    }

    @Test
    public void linkIntoStartLandsInSearchWithItsWords() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ringtone.example/tim-kiem/summer-hit_remix.html"));
        // The manifest sends this link to StartAcitivity first, ahead of any other matching
        // activity.
        assertEquals(StartAcitivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link, 0).get(0).activityInfo.name);
        MainActivity main = AppHarness.startApp(link);
        SearchActivity search = openSearch(shadowOf(main).getNextStartedActivity());
        // Hyphens and underscores both become spaces: "summer-hit_remix" gives "summer hit remix".
        assertEquals("summer hit remix", ((TextView) search.findViewById(R.id.input_search)).getText().toString());
        awaitRows(search, ListRingtoneAdapter.class, t -> t.startsWith("Summer Hit Remix|"));
    }

    /** The search key StartAcitivity hands on for a link. */
    private static String keyOf(String url) {
        Robolectric.buildActivity(StartAcitivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        // Advances the main looper by 1.5 s so that posted work, including any delayed hand-off,
        // runs before the next started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Gives null when the started intent carries no onSearchKey extra.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("onSearchKey");
    }

    @Test
    public void linkPathsBecomeSearchKeys() {
        // Double hyphens and dots also become single spaces and ".html" is dropped:
        // "dance--floor.beat" gives "dance floor beat".
        assertEquals("dance floor beat", keyOf("https://ringtone.example/bai-hat/dance--floor.beat.html"));
        // The two top-list paths map to the fixed keys "topnew" and "topdown".
        assertEquals("topnew", keyOf("http://ringtone.example/top-news"));
        assertEquals("topdown", keyOf("http://ringtone.example/top-downloads"));
        // A search path with no words, or a path that is not known, hands on no key.
        assertNull(keyOf("http://ringtone.example/tim-kiem/.html"));
        assertNull(keyOf("http://ringtone.example/about"));
    }

    private static SearchActivity openSearchDirectly() {
        return openSearch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
    }

    @Test
    public void searchKeysEditorActionsAndDeleteToTrends() {
        SearchActivity search = openSearchDirectly();
        SearchAutoCompleteTextView box = search.findViewById(R.id.input_search);
        awaitRows(search, ListProclivityAdapter.class, t -> true);
        box.requestFocus();
        box.setText("morge");
        // The caret is put at the end (position 5), so the typed N is appended: "morge" becomes
        // "morgen".
        box.setSelection(5);
        // A typed letter searches nothing; the keyboard's search action searches once.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_N));
        assertEquals("morgen", box.getText().toString());
        // Typing sent no request for the partial word.
        assertEquals(0, requests("/ringtones?q=morge&"));
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitRows(search, ListRingtoneAdapter.class, "Techno Morgen"::equals);
        // One request, for the first page only (offset 0).
        assertEquals(1, requests("/ringtones?q=morgen&", "offset=0&"));
        awaitLoaded(search);

        box.setText("bell");
        // The search button also searches the text in the box.
        search.findViewById(R.id.button_search_top).performClick();
        awaitRows(search, ListRingtoneAdapter.class, "Classic Bell"::equals);
        // Delete on a longer text only edits; on the last character it brings the trends back.
        box.setText("da");
        box.setSelection(2);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // A fixed 300 ms pause, giving time for a reload to show had the first delete started one.
        AppHarness.waitFor(() -> false, 300);
        assertEquals("Classic Bell", texts(search));
        // The second delete removes the last character, "d".
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("", box.getText().toString());
        awaitRows(search, ListProclivityAdapter.class, t -> t.startsWith("SEARCH TRENDS"));
    }

    @Test
    public void aNewSearchDropsThePageOfTheOneBefore() {
        SearchActivity search = openSearchDirectly();
        SearchAutoCompleteTextView box = search.findViewById(R.id.input_search);
        View button = search.findViewById(R.id.button_search_top);
        awaitRows(search, ListProclivityAdapter.class, t -> true);
        // setText with filter false puts the text in without running the suggestion filter, so no
        // suggestion request goes out.
        box.setText("guitar", false);
        button.performClick();
        awaitRows(search, ListRingtoneAdapter.class, "Guitar Sai Gon"::equals);
        awaitLoaded(search);
        // "samba" is slow to be asked for, while the second "guitar" comes from the cache at once.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (uri.toString().contains("q=samba")) {
                    try {
                        // Holds the "samba" request for 500 ms before it goes out, so its page
                        // arrives after the second "guitar" page.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            box.setText("samba", false);
            button.performClick();
            box.setText("guitar", false);
            button.performClick();
            // A fixed 1 s pause, longer than the 500 ms delay, so the late "samba" page has come
            // back before the checks.
            AppHarness.waitFor(() -> false, 1000);
            awaitLoaded(search);
        } finally {
            ResponseCache.setDefault(null);
        }
        // The page of the earlier, slower search did not replace the rows of the latest one.
        assertEquals("Guitar Sai Gon", texts(search));
    }

    @Test
    public void aListBuiltWithNoDataTakesPagesAndAnnouncesEachAsARange() {
        SearchActivity search = openSearchDirectly();
        awaitRows(search, ListProclivityAdapter.class, t -> true);
        awaitLoaded(search);
        RecyclerView list = search.findViewById(R.id.list_search_ringtone);
        // Built with null data; the first updateData call must then supply the rows.
        ListRingtoneAdapter adapter = new ListRingtoneAdapter(search, null, list);
        list.setAdapter(adapter);
        // With no data the adapter has no rows, so texts() gives "".
        assertEquals("", texts(search));
        List<String> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        adapter.updateData(new ArrayList<>(Collections.singletonList(Ringtone.newRingtone("101", "Summer Hit Remix", "a.mp3"))));
        adapter.updateData(Arrays.asList(Ringtone.newRingtone("102", "Piano Dream", "b.mp3"),
                Ringtone.newRingtone("103", "Dance Floor Beat", "c.mp3")));
        // Only the second call is announced, as one range starting after the first row and holding
        // two rows ("1+2"); filling the list from null raised no insert event.
        assertEquals(Collections.singletonList("1+2"), inserted);
        assertEquals("Summer Hit Remix|Piano Dream|Dance Floor Beat", texts(search));
    }

    @Test
    public void topRowsShowTheServersListAndKeepItWhenScrolled() {
        SearchActivity search = openSearchDirectly();
        awaitRows(search, ListProclivityAdapter.class, t -> true);
        // Top downloads: the server's list replaces the bundled one shown meanwhile.
        row(search, 2).performClick();
        awaitRows(search, ListRingtoneAdapter.class, "Dance Floor Beat|Summer Hit Remix|Piano Dream"::equals);
        awaitLoaded(search);
        search.onBackPressed();
        awaitRows(search, ListProclivityAdapter.class, t -> true);
        awaitLoaded(search);
        // Position 1 is "Top new".
        row(search, 1).performClick();
        awaitRows(search, ListRingtoneAdapter.class, "Summer Hit Remix|Piano Dream|Dance Floor Beat"::equals);
        // Their next page is empty: the list stays as it is.
        list(search).scrollBy(0, 200);
        // A fixed 1 s pause, so that a request for the next page would have had time to change the
        // list.
        AppHarness.waitFor(() -> false, 1000);
        assertEquals("Summer Hit Remix|Piano Dream|Dance Floor Beat", texts(search));
    }
}

/*
 * Fetches ringtone lists, search results, suggestions, keywords, notifications, promoted apps and
 * storage info from the API, and turns the JSON into model objects. Requests are UrlSource objects
 * built by ApiConfig and go through HttpFetcher, either through its text cache (fetchCachedSource)
 * or uncached (downloadText). Top-download, top-new and keyword lists live in static caches that
 * are filled on first use under the class lock and emptied by resetCaches. When a fetch leaves one
 * of them empty and AppPrefs reports full data, bundled defaults from DefaultDataLoader are
 * returned instead. Failures are logged and give empty lists, empty strings or null rather than
 * exceptions.
 */
package com.veldavia.ringtone.remix.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.Gson;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.data.DefaultDataLoader;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.model.ModelMoreApp;
import com.veldavia.ringtone.remix.model.Notify;
import com.veldavia.ringtone.remix.model.ObjectJson;
import com.veldavia.ringtone.remix.model.OriginStorage;
import com.veldavia.ringtone.remix.model.Ringtone;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RingtoneRepository {
    private static final String logTag = "com.veldavia.ringtone.remix.g.a";
    /**
     * For these static caches, both null and empty mean not yet loaded.
     */
    private static List<String> keywordCache = new ArrayList();
    private static List<Ringtone> popularRingtoneCache = null;
    private static List<Ringtone> ringtoneCache = null;

    private static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    private static List<Ringtone> copyList(List<Ringtone> list) {
        return new ArrayList<>(list);
    }

    /**
     * Bundled data is used only for an empty result while full data is enabled.
     */
    private static boolean shouldUseLocalFallback(List<?> list) {
        return isNullOrEmpty(list) && AppPrefs.getInstance().isFullData();
    }

    private static String fetchCachedSource(UrlSource urlSource) {
        return fetchSource(urlSource, true);
    }

    public static List<Ringtone> getSuggestions(String keyword, int page) {
        List<Ringtone> suggestions = new ArrayList<>();
        try {
            ApiConfig.SuggestionRequest request = ApiConfig.getInstance().newSuggestionFactory().newSuggestion(encodeUrl(keyword));
            request.setPage(page);
            String json = fetchCachedSource(request);
            if (json != null && json.length() > 0) {
                suggestions.addAll(((ObjectJson) new Gson().fromJson(json, ObjectJson.getType(Ringtone.class))).getData());
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getSuggestion", "Exception");
        }
        return suggestions;
    }

    public static List<Ringtone> searchRingtones(String keyword, int page) {
        ApiConfig.RingtoneRequest request = ApiConfig.getInstance().newRingtoneFactory().newRingtoneList(encodeUrl(keyword));
        request.setPage(page);
        return parseRingtones(request);
    }

    public static List<ModelMoreApp> getMoreApps() {
        try {
            return parseMoreApps(fetchCachedSource(ApiConfig.getInstance().newMoreAppsRequest()));
        } catch (Exception e) {
            AppUtils.logException(e, "getMoreApps", "Exception: " + ApiConfig.getInstance().newMoreAppsRequest().getUrl());
            return new ArrayList<>();
        }
    }

    public static String encodeUrl(String text) {
        try {
            // URLEncoder encodes spaces as "+", which are replaced by "%20", so " love song "
            // becomes "love%20song"; if encoding throws, the input is returned unchanged.
            text = URLEncoder.encode(text.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
        }
        return text;
    }

    public static void resetCaches() {
        keywordCache = new ArrayList();
        // Empty lists still count as unloaded, so the next call to each getter fetches again.
        ringtoneCache = new ArrayList();
        popularRingtoneCache = new ArrayList();
    }

    /**
     * Bypasses the text cache and turns off Crashlytics reports; the fallback retry still applies.
     */
    public static String downloadText(String url) {
        try {
            return HttpFetcher.fetchText(url, false);
        } catch (Exception e) {
            AppUtils.logException(e, "Exception");
            return "";
        }
    }

    private static List<Ringtone> parseRingtones(UrlSource urlSource) {
        List<Ringtone> ringtones = new ArrayList<>();
        try {
            String json = fetchCachedSource(urlSource);
            if (!(json == null || json.isEmpty())) {
                for (Ringtone ringtone : (List<Ringtone>) ((ObjectJson) new Gson().fromJson(json, ObjectJson.getType(Ringtone.class))).getData()) {
                    // Adds whatever isOnline(true) returns for each parsed ringtone.
                    ringtones.add(ringtone.isOnline(true));
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, logTag, "Exception");
        }
        return ringtones;
    }

    public static List<Notify> getNotifies(String type, Set<String> set) {
        List<Notify> notifies = new ArrayList<>();
        try {
            // On first run both times default to now. The known ids are comma-joined.
            String firstOpenTime = String.valueOf(AppPrefs.getInstance().getLong("FirstOpenTime", Long.valueOf(System.currentTimeMillis())));
            String lastOpenTime = String.valueOf(AppPrefs.getInstance().getLong("LastOpenTime", Long.valueOf(System.currentTimeMillis())));
            ApiConfig.NotifiesBuilder builder = ApiConfig.getInstance().newNotifiesBuilder();
            builder.withFirstOpen(firstOpenTime);
            builder.withLastOpen(lastOpenTime);
            builder.withType(type);
            builder.withSentIds(TextUtils.join(",", set));
            String json = downloadText(builder.build().getUrl());
            if (json != null && json.length() > 0) {
                ObjectJson objectJson = new Gson().fromJson(json, ObjectJson.getType(Notify.class));
                // Notifications whose id is already in set are dropped; an empty set keeps all of
                // them.
                if (!set.isEmpty()) {
                    for (Notify notify : (List<Notify>) objectJson.getData()) {
                        if (!set.contains(notify.getId())) {
                            notifies.add(notify);
                        }
                    }
                } else {
                    notifies.addAll(objectJson.getData());
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getNotifies", "Exception");
        }
        return notifies;
    }

    public static OriginStorage getOriginStorage() {
        try {
            // Returns null when the body is empty or cannot be parsed.
            String json = downloadText(ApiConfig.getInstance().getOriginStorageUrl());
            if (!TextUtils.isEmpty(json)) {
                return new Gson().fromJson(json, OriginStorage.getType());
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getOriginStorage");
        }
        return null;
    }

    public static long measureUrlLatency(String url) {
        try {
            // The time covers connecting and reading the whole body; -1 signals failure, for
            // example a server that accepts the connection but sends nothing within 1 s.
            long startTime = System.currentTimeMillis();
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setReadTimeout(1000);
            httpURLConnection.setConnectTimeout(2000);
            httpURLConnection.connect();
            AppUtils.logMessage(url + " status: " + AppUtils.readStreamToString(httpURLConnection.getInputStream()));
            httpURLConnection.disconnect();
            return System.currentTimeMillis() - startTime;
        } catch (Exception e) {
            AppUtils.logException(e, "timeToGetFile");
            return -1;
        }
    }

    public static synchronized List<Ringtone> getRingtones() {
        if (isNullOrEmpty(ringtoneCache)) {
            // Loaded only when empty; the fallback list is returned without being cached, so the
            // next call fetches again.
            ringtoneCache = parseRingtones(ApiConfig.getInstance().newTopDownloadsRequest());
            if (shouldUseLocalFallback(ringtoneCache)) {
                return DefaultDataLoader.getTopDownloads(MainApplication.getInstance().getApplicationContext());
            }
        }
        // Callers get a copy, so changes they make do not reach the cache.
        return copyList(ringtoneCache);
    }

    public static void sendTrackingRequest(String feedback) {
        // The feedback text is URL-encoded into the request, and the response is discarded.
        downloadText(ApiConfig.getInstance().newFeedbackRequest(encodeUrl(feedback)).getUrl());
    }

    public static synchronized List<Ringtone> getPopularRingtones() {
        if (isNullOrEmpty(popularRingtoneCache)) {
            popularRingtoneCache = parseRingtones(ApiConfig.getInstance().newTopNewRequest());
            if (shouldUseLocalFallback(popularRingtoneCache)) {
                return DefaultDataLoader.getTopNew(MainApplication.getInstance().getApplicationContext());
            }
        }
        return copyList(popularRingtoneCache);
    }

    public static List<ModelMoreApp> parseMoreApps(String json) {
        List<ModelMoreApp> moreApps = new ArrayList<>();
        // Input without "{" is skipped. An item missing url, images or id throws and ends the
        // loop, keeping the items parsed before it, while a missing name becomes "Test".
        if (!(json == null || json.isEmpty() || !json.contains("{"))) {
            try {
                JSONObject root = new JSONObject(json);
                JSONArray data = root.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    ModelMoreApp modelMoreApp = new ModelMoreApp();
                    JSONObject item = data.getJSONObject(i);
                    modelMoreApp.setLink(item.getString("url"));
                    modelMoreApp.setLinkImage(item.getString("images"));
                    modelMoreApp.setTitle(item.optString("name", "Test"));
                    modelMoreApp.setId(item.getString("id"));
                    moreApps.add(modelMoreApp);
                }
            } catch (Exception e) {
                Log.e(logTag, "Error: ", e);
            }
        }
        return moreApps;
    }

    public static String fetchSource(UrlSource urlSource, boolean useCache) {
        try {
            // useCache chooses HttpFetcher's cached text or a direct fetch; both go through the
            // retrying stream path.
            return useCache ? HttpFetcher.fetchCachedText(urlSource.getUrl()) : HttpFetcher.fetchTextRetrying(urlSource.getUrl());
        } catch (Exception e) {
            AppUtils.logException(e, logTag, "getSource Exception");
            return "";
        }
    }

    public static synchronized List<String> getKeywords() {
        // A filled cache is handed out as it is
        if (!isNullOrEmpty(keywordCache)) {
            return keywordCache;
        }
        // The cache is replaced before the fetch, so a failure leaves it empty and the next call
        // tries again.
        keywordCache = new ArrayList();
        try {
            String json = fetchCachedSource(ApiConfig.getInstance().newKeywordsRequest());
            if (!TextUtils.isEmpty(json)) {
                ObjectJson objectJson = new Gson().fromJson(json, ObjectJson.getType(LinkedTreeMap.class));
                if (objectJson.getData().size() > 0) {
                    // Only the first data item's comma-separated "keyword" string is used, so "a,
                    // b,c" gives a, b and c.
                    for (String keyword : ((String) ((LinkedTreeMap) objectJson.getData().get(0)).get("keyword")).split(",")) {
                        keywordCache.add(keyword.trim());
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getKeywords", "Exception: " + ApiConfig.getInstance().newKeywordsRequest());
        }
        if (shouldUseLocalFallback(keywordCache)) {
            return DefaultDataLoader.getStatistics(MainApplication.getInstance().getApplicationContext());
        }
        // A list loaded here is returned as a copy, unlike the cached list returned above.
        return new ArrayList(keywordCache);
    }
}

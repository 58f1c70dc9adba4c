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

/**
 * Remote data for the app. Network and parse failures are logged and turned into empty results
 * rather than thrown.
 */
public class RingtoneRepository {
    private static final String logTag = "com.veldavia.ringtone.remix.g.a";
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
     * Bundled data is used only when the network result is empty and the full-data preference is
     * set. Otherwise callers get the empty list.
     */
    private static boolean shouldUseLocalFallback(List<?> list) {
        return isNullOrEmpty(list) && AppPrefs.getInstance().isFullData();
    }

    /**
     * Reads through HttpFetcher's in-memory URL cache, so repeated identical requests reuse the
     * first non-empty response.
     */
    private static String fetchCachedSource(UrlSource urlSource) {
        return fetchSource(urlSource, true);
    }

    public static List<Ringtone> getSuggestions(String str, int i) {
        List<Ringtone> arrayList = new ArrayList<>();
        try {
            ApiConfig.SuggestionRequest request = ApiConfig.getInstance().newSuggestionFactory().newSuggestion(encodeUrl(str));
            request.setPage(i);
            String fetchCachedSource = fetchCachedSource(request);
            if (fetchCachedSource != null && fetchCachedSource.length() > 0) {
                arrayList.addAll(((ObjectJson) new Gson().fromJson(fetchCachedSource, ObjectJson.getType(Ringtone.class))).getData());
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getSuggestion", "Exception");
        }
        return arrayList;
    }

    public static List<Ringtone> searchRingtones(String str, int i) {
        ApiConfig.RingtoneRequest request = ApiConfig.getInstance().newRingtoneFactory().newRingtoneList(encodeUrl(str));
        request.setPage(i);
        return parseRingtones(request);
    }

    public static List<ModelMoreApp> getMoreApps() {
        List<ModelMoreApp> arrayList = new ArrayList<>();
        try {
            return parseMoreApps(fetchCachedSource(ApiConfig.getInstance().newNhacRequest()));
        } catch (Exception e) {
            AppUtils.logException(e, "getMoreApps", "Exception: " + ApiConfig.getInstance().newNhacRequest().getUrl());
            return arrayList;
        }
    }

    /**
     * Spaces become %20 rather than '+', e.g. " hip hop " gives "hip%20hop". On any exception the
     * argument comes back unchanged, untrimmed.
     */
    public static String encodeUrl(String str) {
        try {
            str = URLEncoder.encode(str.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * The lists are set to non-null empty lists, so each getter's isNullOrEmpty check refetches on
     * its next call.
     */
    public static void resetCaches() {
        keywordCache = new ArrayList();
        ringtoneCache = new ArrayList();
        popularRingtoneCache = new ArrayList();
    }

    /**
     * Not cached. Failures are not sent to Crashlytics. Returns "" on failure.
     */
    public static String downloadText(String str) {
        try {
            return HttpFetcher.fetchText(str, false);
        } catch (Exception e) {
            AppUtils.logException(e, "Exception");
            return "";
        }
    }

    private static List<Ringtone> parseRingtones(UrlSource urlSource) {
        List<Ringtone> arrayList = new ArrayList<>();
        try {
            String fetchCachedSource = fetchCachedSource(urlSource);
            if (!(fetchCachedSource == null || fetchCachedSource.isEmpty())) {
                for (Ringtone online : (List<Ringtone>) ((ObjectJson) new Gson().fromJson(fetchCachedSource, ObjectJson.getType(Ringtone.class))).getData()) {
                    // Every ringtone parsed from the network is marked online.
                    arrayList.add(online.isOnline(true));
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, logTag, "Exception");
        }
        return arrayList;
    }

    public static List<Notify> getNotifies(String str, Set<String> set) {
        List<Notify> arrayList = new ArrayList<>();
        try {
            // On first run both times default to now. The first-open time goes in the sort slot,
            // the last-open time in the category slot, and the known ids, comma-joined, in the
            // page slot.
            String valueOf = String.valueOf(AppPrefs.getInstance().getLong("FirstOpenTime", Long.valueOf(System.currentTimeMillis())));
            String valueOf2 = String.valueOf(AppPrefs.getInstance().getLong("LastOpenTime", Long.valueOf(System.currentTimeMillis())));
            ApiConfig.SettingsBuilder newSettingsBuilder = ApiConfig.getInstance().newSettingsBuilder();
            newSettingsBuilder.withSort(valueOf);
            newSettingsBuilder.withCategory(valueOf2);
            newSettingsBuilder.withOrder(str);
            newSettingsBuilder.withPage(TextUtils.join(",", set));
            String downloadText = downloadText(newSettingsBuilder.build().getUrl());
            if (downloadText != null && downloadText.length() > 0) {
                ObjectJson objectJson = (ObjectJson) new Gson().fromJson(downloadText, ObjectJson.getType(Notify.class));
                // Notifies whose id is already in the set are dropped. An empty set keeps
                // everything.
                if (!set.isEmpty()) {
                    for (Notify notify : (List<Notify>) objectJson.getData()) {
                        if (!set.contains(notify.getId())) {
                            arrayList.add(notify);
                        }
                    }
                } else {
                    arrayList.addAll(objectJson.getData());
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getNotifies", "Exception");
        }
        return arrayList;
    }

    public static OriginStorage getOriginStorage() {
        try {
            // Returns null, not an empty object, when the download is empty or parsing fails.
            String downloadText = downloadText(ApiConfig.getInstance().getLanguageUrl());
            if (!TextUtils.isEmpty(downloadText)) {
                return (OriginStorage) new Gson().fromJson(downloadText, OriginStorage.getType());
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getOriginStorage");
        }
        return null;
    }

    /**
     * Returns elapsed milliseconds, covering the connect and reading the whole body. Returns -1 on
     * any failure.
     */
    public static long measureUrlLatency(String str) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            URL url = new URL(str);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(1000);
            httpURLConnection.setConnectTimeout(2000);
            httpURLConnection.connect();
            AppUtils.logMessage(str + " status: " + AppUtils.readStreamToString(httpURLConnection.getInputStream()));
            httpURLConnection.disconnect();
            return System.currentTimeMillis() - currentTimeMillis;
        } catch (Exception e) {
            AppUtils.logException(e, "timeToGetFile");
            return -1;
        }
    }

    /**
     * Synchronized so only one thread fills the cache. Callers get a copy. When the bundled
     * fallback is returned the cache stays empty, so the next call tries the network again.
     */
    public static synchronized List<Ringtone> getRingtones() {
        if (isNullOrEmpty(ringtoneCache)) {
            ringtoneCache = parseRingtones(ApiConfig.getInstance().newSuggestionRequest());
            if (shouldUseLocalFallback(ringtoneCache)) {
                return DefaultDataLoader.getTopDownloads(MainApplication.getInstance().getApplicationContext());
            }
        }
        return copyList(ringtoneCache);
    }

    public static void sendTrackingRequest(String str) {
        downloadText(ApiConfig.getInstance().newContentRequest(encodeUrl(str)).getUrl());
    }

    /**
     * Same rules as getRingtones, with the bundled top-new list as fallback.
     */
    public static synchronized List<Ringtone> getPopularRingtones() {
        if (isNullOrEmpty(popularRingtoneCache)) {
            popularRingtoneCache = parseRingtones(ApiConfig.getInstance().newSuggestionListRequest());
            if (shouldUseLocalFallback(popularRingtoneCache)) {
                return DefaultDataLoader.getTopNew(MainApplication.getInstance().getApplicationContext());
            }
        }
        return copyList(popularRingtoneCache);
    }

    public static List<ModelMoreApp> parseMoreApps(String str) {
        List<ModelMoreApp> arrayList = new ArrayList<>();
        // Input without '{' counts as no data. A missing url, images or id makes getString throw,
        // which ends the loop; entries parsed before it are kept. A missing name becomes "Test".
        if (!(str == null || str.isEmpty() || !str.contains("{"))) {
            try {
                JSONObject jSONObject = new JSONObject(str);
                JSONArray jSONArray = jSONObject.getJSONArray("data");
                for (int i = 0; i < jSONArray.length(); i++) {
                    ModelMoreApp modelMoreApp = new ModelMoreApp();
                    JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                    modelMoreApp.setmLink(jSONObject2.getString("url"));
                    modelMoreApp.setmLinkImage(jSONObject2.getString("images"));
                    modelMoreApp.setmTilte(jSONObject2.optString("name", "Test"));
                    modelMoreApp.setId(jSONObject2.getString("id"));
                    arrayList.add(modelMoreApp);
                }
            } catch (Exception e) {
                Log.e(logTag, "Error: ", e);
            }
        }
        return arrayList;
    }

    /**
     * true reads through the URL cache, false fetches directly. Returns "" on failure.
     */
    public static String fetchSource(UrlSource urlSource, boolean z) {
        try {
            return z ? HttpFetcher.fetchCachedText(urlSource.getUrl()) : HttpFetcher.fetchTextRetrying(urlSource.getUrl());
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
        // Only the first data element's "keyword" field is read, split on commas and trimmed, e.g.
        // "pop, rock" gives ["pop", "rock"].
        keywordCache = new ArrayList();
        try {
            String fetchCachedSource = fetchCachedSource(ApiConfig.getInstance().newRingtoneRequest());
            if (!TextUtils.isEmpty(fetchCachedSource)) {
                ObjectJson objectJson = (ObjectJson) new Gson().fromJson(fetchCachedSource, ObjectJson.getType(LinkedTreeMap.class));
                if (objectJson.getData().size() > 0) {
                    for (String trim : ((String) ((LinkedTreeMap) objectJson.getData().get(0)).get("keyword")).split(",")) {
                        keywordCache.add(trim.trim());
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getKeywords", "Exception: " + ApiConfig.getInstance().newRingtoneRequest());
        }
        // The cache stays empty when falling back, so the next call fetches again.
        if (shouldUseLocalFallback(keywordCache)) {
            return DefaultDataLoader.getStatistics(MainApplication.getInstance().getApplicationContext());
        }
        return new ArrayList(keywordCache);
    }
}

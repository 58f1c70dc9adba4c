/*
 * Performs HTTP GET requests for API data and audio downloads, returning either a stream
 * (decompressed for gzip or deflate) or the whole body as text. fetchText and fetchTextRetrying
 * open a connection and hand it to openStreamWithRetry, which sets headers and timeouts. When an
 * mp3 or /rest/ URL fails on its first attempt, that method retries once against a URL rebuilt by
 * buildFallbackUrl. fetchCachedText puts a small in-memory text cache, keyed by a hash of the URL,
 * in front of this path. Socket and unreachable-network failures feed the shared
 * NetworkErrorTracker, which posts a toast on the main thread when they pile up.
 */
package com.veldavia.ringtone.remix.api;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.CountryException;
import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.NetworkUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class HttpFetcher {
    /**
     * Maps the hash of a shortened URL to its response text, where "" marks a fetch still in
     * progress; every access synchronizes on the array itself.
     */
    private static final SparseArray<String> urlCache = new SparseArray<>();

    /**
     * Process-wide counter of network failures within a rolling window; errorCount and windowStart
     * change only through the constructor and recordError.
     */
    static class NetworkErrorTracker {
        private static NetworkErrorTracker instance;
        int errorCount = 0;
        long windowStart = 0;

        private NetworkErrorTracker() {
            this.windowStart = System.currentTimeMillis();
            this.errorCount = 0;
        }

        public static NetworkErrorTracker getInstance() {
            if (instance == null) {
                instance = new NetworkErrorTracker();
            }
            return instance;
        }

        // Shows a toast after 10 network errors within two minutes
        public void recordError() {
            // A window older than 120000 ms starts over, so 9 errors followed by one more three
            // minutes later leave the count at 1, not 10.
            if (System.currentTimeMillis() - this.windowStart > 120000) {
                this.windowStart = System.currentTimeMillis();
                this.errorCount = 0;
            }
            this.errorCount++;
            // Reaching 10 resets the window, so the next toast needs another 10 errors; the toast
            // is posted to the main looper because callers may run on background threads and Toast
            // needs a Looper thread.
            if (this.errorCount == 10) {
                this.windowStart = System.currentTimeMillis();
                this.errorCount = 0;
                new Handler(Looper.getMainLooper()).post(new NetworkCheckToast(this));
            }
        }
    }

    /**
     * Returns the body of url, from urlCache when the same key was fetched before; an empty or
     * failed result is not kept, so it is fetched again next time.
     */
    public static String fetchCachedText(String url) {
        // The cache key leaves out the mobileid parameter and the server prefix
        String keySource = url;
        // For server + "/rest/list?page=2&mobileid=9" the key source becomes server +
        // "/rest/list?page=2&", and then "/rest/list?page=2&" once the server is removed, so
        // different device ids share one entry.
        if (url.indexOf("mobileid=") > 0) {
            keySource = url.substring(0, url.indexOf("mobileid="));
        }
        int cacheKey = keySource.replace(ApiConfig.getInstance().getServer(), "").hashCode();
        synchronized (urlCache) {
        // A hit returns at once, including the "" placeholder of a fetch still running on another
        // thread, in which case that caller gets an empty string.
        if (urlCache.indexOfKey(cacheKey) >= 0) {
            return urlCache.get(cacheKey);
        }
        // SparseArray keeps its keys sorted, so removeAtRange(0, 10) drops the ten smallest hash
        // keys rather than the oldest entries; before KitKat the whole cache is cleared.
        if (urlCache.size() > 20) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                urlCache.removeAtRange(0, 10);
            } else {
                urlCache.clear();
            }
        }
        // The placeholder is stored before the fetch, and the fetch runs outside the lock so
        // requests for other URLs are not blocked.
        urlCache.put(cacheKey, "");
        }
        String text = fetchTextRetrying(url);
        synchronized (urlCache) {
        // Only a non-empty body replaces the placeholder; otherwise the placeholder is removed.
        if (!TextUtils.isEmpty(text)) {
            urlCache.put(cacheKey, text);
        } else {
            urlCache.remove(cacheKey);
        }
        }
        return text;
    }

    /**
     * Opens url on a new connection with retry and Crashlytics reporting turned on; returns null
     * on failure.
     */
    public static InputStream openStream(String url) {
        return openStreamOnConnection(url, null, true);
    }

    private static InputStream openStreamOnConnection(String url, HttpURLConnection httpURLConnection, boolean reportErrors) {
        return openStreamWithRetry(url, httpURLConnection, true, reportErrors);
    }

    /**
     * allowRetry allows one retry against the fallback URL. The retry passes false, so it happens
     * at most once. reportErrors enables Crashlytics reports.
     */
    private static InputStream openStreamWithRetry(String url, HttpURLConnection httpURLConnection, boolean allowRetry, boolean reportErrors) {
        // Empty and loopback URLs get no request.
        if (TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1")) {
            return null;
        }
        boolean isMp3 = url.contains("mp3");
        try {
            if (httpURLConnection == null) {
                httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            }
            // Returns null without connecting when AppUtils.isSameAppPackage fails for the running
            // application.
            if (!AppUtils.isSameAppPackage(MainApplication.getInstance())) {
                return null;
            }
            // 15 s connect and read timeouts for first attempts. 60 s for URLs containing "mp3" and
            // for retries.
            int timeoutMillis = (!isMp3 && allowRetry) ? 15000 : 60000;
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("User-Agent", "TPcom/3.0 " + System.getProperty("http.agent"));
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
            httpURLConnection.setConnectTimeout(timeoutMillis);
            httpURLConnection.setReadTimeout(timeoutMillis);
            httpURLConnection.connect();
            try {
                String contentEncoding = httpURLConnection.getContentEncoding();
                // gzip and deflate are unwrapped. Other encodings are returned raw.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    return new GZIPInputStream(httpURLConnection.getInputStream());
                }
                if (contentEncoding != null && contentEncoding.contains("deflate")) {
                    return new InflaterInputStream(httpURLConnection.getInputStream());
                }
            } catch (Exception e) {
                if (reportErrors) {
                    Crashlytics.logException(new CountryException("sendGetInputStream error: " + url + " | \n", e));
                }
            }
            return httpURLConnection.getInputStream();
        } catch (Exception e2) {
            String message = String.valueOf(e2.getMessage());
            // Connectivity failures only count toward the toast; they are neither retried nor
            // logged.
            if ((e2 instanceof SocketException) || message.contains("Network is unreachable")) {
                NetworkErrorTracker.getInstance().recordError();
            } else {
                // Other failures on a first attempt at an mp3 or /rest/ URL retry once on the
                // fallback URL, using a new connection and allowRetry false; a DNS "No address
                // associated" error also counts as a network error.
                if (allowRetry && (isMp3 || url.contains("/rest/"))) {
                    if (message.contains("No address associated")) {
                        NetworkErrorTracker.getInstance().recordError();
                    }
                    // The failed connection is disconnected before the retry so it is not left
                    // open.
                    if (httpURLConnection != null) {
                        try {
                            httpURLConnection.disconnect();
                        } catch (Exception e3) {
                            AppUtils.logException(e3, "error:");
                        }
                    }
                    String fallbackUrl = buildFallbackUrl(url);
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        return openStreamWithRetry(fallbackUrl, null, false, reportErrors);
                    }
                }
                // Reached only when no retry was attempted, because a retry returns its own result
                // directly.
                if (reportErrors) {
                    if (isMp3) {
                        Crashlytics.logException(new CountryException("Download mp3 error: " + url + " | \n", e2));
                    }
                    if (url.contains("/rest/")) {
                        Crashlytics.logException(new CountryException("Load data from API error: " + url + " | \n", e2));
                    }
                }
                AppUtils.logException(e2, "error:");
            }
            return null;
        }
    }

    /**
     * Drops the repository's parsed lists and the text cache, then asks the VM to collect garbage.
     */
    public static void clearCache() {
        RingtoneRepository.resetCaches();
        synchronized (urlCache) { urlCache.clear(); }
        System.gc();
    }

    /**
     * Same as fetchText with Crashlytics reporting on; the fallback retry applies in both.
     */
    public static String fetchTextRetrying(String url) {
        return fetchText(url, true);
    }

    /**
     * reportErrors turns on Crashlytics reporting. Returns "" for empty or local URLs, when offline, or on
     * failure. The connection is disconnected in finally, after the body has been read.
     */
    public static String fetchText(String url, boolean reportErrors) {
        if (TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1")) {
            return "";
        }
        if (!NetworkUtil.isOnline(MainApplication.getInstance().getApplicationContext())) {
            return "";
        }
        HttpURLConnection connection = null;
        try {
            // This connection is passed down so that the finally block can disconnect it after the
            // body has been read; a fallback retry opens its own connection.
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream inputStream = openStreamOnConnection(url, connection, reportErrors);
            if (inputStream != null) {
                return AppUtils.readStreamToString(inputStream);
            }
            return "";
        } catch (Exception e) {
            AppUtils.logException(e, "error:");
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Switches to the alternate storage host or API domain
    private static String buildFallbackUrl(String url) {
        if (url.contains("mp3")) {
            if (url.contains(ApiConfig.defaultStorageSetting)) {
                ApiConfig.defaultStorageSetting = ApiConfig.defaultStorageSetting.equalsIgnoreCase(ApiConfig.primaryStorage) ? ApiConfig.secondaryStorage : ApiConfig.primaryStorage;
            }
            return url.replace("/ringtonestorage/", "/ringstorage/").replaceFirst("(http.*)/ringstorage/", ApiConfig.defaultStorageSetting);
        } else if (!url.contains("/rest/")) {
            return "";
        } else {
            // API URLs move to defaultDomain, and "&error=true" is appended to the query.
            return url.replaceFirst("(http.*)/rest/", ApiConfig.defaultDomain) + "&error=true";
        }
    }
}

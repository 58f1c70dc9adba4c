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
     * Response cache keyed by the hash of the trimmed URL. Two URLs with equal hashes share an
     * entry.
     */
    private static final SparseArray<String> urlCache = new SparseArray<>();

    /**
     * Process-wide error counter. The singleton is created lazily without locking.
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
            if (System.currentTimeMillis() - this.windowStart > 120000) {
                this.windowStart = System.currentTimeMillis();
                this.errorCount = 0;
            }
            this.errorCount++;
            if (this.errorCount == 10) {
                this.windowStart = System.currentTimeMillis();
                this.errorCount = 0;
                new Handler(Looper.getMainLooper()).post(new NetworkCheckToast(this));
            }
        }
    }

    public static String fetchCachedText(String str) {
        // The cache key leaves out the mobileid parameter and the server prefix
        String keySource = str;
        if (str.indexOf("mobileid=") > 0) {
            keySource = str.substring(0, str.indexOf("mobileid="));
        }
        int hashCode = keySource.replace(ApiConfig.getInstance().getServer(), "").hashCode();
        synchronized (urlCache) {
        if (urlCache.indexOfKey(hashCode) >= 0) {
            return (String) urlCache.get(hashCode);
        }
        // Past 20 entries, the ten lowest keys are dropped on API 19+, since SparseArray keeps
        // keys sorted. Older versions clear everything.
        if (urlCache.size() > 20) {
            if (Build.VERSION.SDK_INT >= 19) {
                urlCache.removeAtRange(0, 10);
            } else {
                urlCache.clear();
            }
        }
        // An empty placeholder marks the key while fetching, so a concurrent caller gets "". An
        // empty result removes the key, so failures are never cached.
        urlCache.put(hashCode, "");
        }
        String fetchTextRetrying = fetchTextRetrying(str);
        synchronized (urlCache) {
        if (!TextUtils.isEmpty(fetchTextRetrying)) {
            urlCache.put(hashCode, fetchTextRetrying);
        } else {
            urlCache.remove(hashCode);
        }
        }
        return fetchTextRetrying;
    }

    public static InputStream openStream(String str) {
        return openStreamOnConnection(str, null, true);
    }

    private static InputStream openStreamOnConnection(String str, HttpURLConnection httpURLConnection, boolean z) {
        return openStreamWithRetry(str, httpURLConnection, true, z);
    }

    /**
     * z allows one retry against the fallback URL. The retry passes false, so it happens at most
     * once. z2 enables Crashlytics reports.
     */
    private static InputStream openStreamWithRetry(String str, HttpURLConnection httpURLConnection, boolean z, boolean z2) {
        // Empty and localhost URLs are never fetched.
        if (TextUtils.isEmpty(str) || str.contains("/localhost") || str.contains("/127.0.0.1")) {
            return null;
        }
        boolean contains = str.contains("mp3");
        try {
            if (httpURLConnection == null) {
                httpURLConnection = (HttpURLConnection) new URL(str).openConnection();
            }
            if (!AppUtils.isSameAppPackage(MainApplication.getInstance())) {
                return null;
            }
            // 15 s connect and read timeouts for first attempts. 60 s for URLs containing "mp3" and
            // for retries.
            int i = (!contains && z) ? 15000 : 60000;
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("User-Agent", "TPcom/3.0 " + System.getProperty("http.agent"));
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
            httpURLConnection.setConnectTimeout(i);
            httpURLConnection.setReadTimeout(i);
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
                if (z2) {
                    Crashlytics.logException(new CountryException("sendGetInputStream error: " + str + " | \n", e));
                }
            }
            return httpURLConnection.getInputStream();
        } catch (Exception e2) {
            String valueOf = String.valueOf(e2.getMessage());
            // Socket errors only count toward the toast. They are neither retried nor logged.
            if ((e2 instanceof SocketException) || valueOf.contains("Network is unreachable")) {
                NetworkErrorTracker.getInstance().recordError();
            } else {
                // Only mp3 and "/rest/" URLs are retried, and only on the first attempt.
                if (z && (contains || str.contains("/rest/"))) {
                    if (valueOf.contains("No address associated")) {
                        NetworkErrorTracker.getInstance().recordError();
                    }
                    if (httpURLConnection != null) {
                        try {
                            httpURLConnection.disconnect();
                        } catch (Exception e3) {
                            AppUtils.logException(e3, "error:");
                        }
                    }
                    String buildFallbackUrl = buildFallbackUrl(str);
                    if (!TextUtils.isEmpty(buildFallbackUrl)) {
                        return openStreamWithRetry(buildFallbackUrl, null, false, z2);
                    }
                }
                if (z2) {
                    if (contains) {
                        Crashlytics.logException(new CountryException("Download mp3 error: " + str + " | \n", e2));
                    }
                    if (str.contains("/rest/")) {
                        Crashlytics.logException(new CountryException("Load data from API error: " + str + " | \n", e2));
                    }
                }
                AppUtils.logException(e2, "error:");
            }
            return null;
        }
    }

    /**
     * Clears the repository caches and the URL cache together.
     */
    public static void clearCache() {
        RingtoneRepository.resetCaches();
        synchronized (urlCache) { urlCache.clear(); }
        System.gc();
    }

    public static String fetchTextRetrying(String str) {
        return fetchText(str, true);
    }

    /**
     * z turns on Crashlytics reporting. Returns "" for empty or local URLs, when offline, or on
     * failure. The connection is disconnected in finally, after the body has been read.
     */
    public static String fetchText(String str, boolean z) {
        if (TextUtils.isEmpty(str) || str.contains("/localhost") || str.contains("/127.0.0.1")) {
            return "";
        }
        if (!NetworkUtil.isOnline(MainApplication.getInstance().getApplicationContext())) {
            return "";
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(str).openConnection();
            InputStream openStreamOnConnection = openStreamOnConnection(str, connection, z);
            if (openStreamOnConnection != null) {
                return AppUtils.readStreamToString(openStreamOnConnection);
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
    private static String buildFallbackUrl(String str) {
        if (str.contains("mp3")) {
            if (str.contains(ApiConfig.defaultStorageSetting)) {
                ApiConfig.defaultStorageSetting = ApiConfig.defaultStorageSetting.equalsIgnoreCase(ApiConfig.defaultRegion) ? ApiConfig.defaultCountry : ApiConfig.defaultRegion;
            }
            return str.replace("/ringtonestorage/", "/ringstorage/").replaceFirst("(http.*)/ringstorage/", ApiConfig.defaultStorageSetting);
        } else if (!str.contains("/rest/")) {
            return "";
        } else {
            // The suffix is joined with '&', so the URL is expected to carry a query already.
            return str.replaceFirst("(http.*)/rest/", ApiConfig.defaultDomain) + "&error=true";
        }
    }
}

/*
 * Runs app start-up: onCreate sets up prefs, analytics and device key, then starts
 * SettingsLoadTask on a thread pool. The task loads a CommonInfo from the first config URL, the
 * backup URL or Firebase Remote Config, falling back to one built from AppPrefs. It then resolves
 * the country, sets flags in AppPrefs, publishes the info to AppUtils and ApiConfig, and may cache
 * a default ringtone list. The refreshRequested flag decides whether that list is fetched again
 * and whether the list-update broadcast is sent. When the task ends it either starts a full-data
 * countdown or broadcasts new ringtones.
 */
package com.veldavia.ringtone.remix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.e.RequestToken;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veldavia.ringtone.remix.analytics.AnalyticsHelper;
import com.veldavia.ringtone.remix.analytics.LogFlusher;
import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.HttpFetcher;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.config.ConfigSaver;
import com.veldavia.ringtone.remix.data.DefaultDataLoader;
import com.veldavia.ringtone.remix.model.CommonInfo;
import com.veldavia.ringtone.remix.model.DefaultRingtone;
import com.veldavia.ringtone.remix.model.JsonSetting;
import com.veldavia.ringtone.remix.model.Ringtone;
import com.veldavia.ringtone.remix.model.Settings;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.service.OriginStorageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainApplication extends android.support.multidex.MultiDexApplication {
    /**
     * onCreate overwrites this with the device ANDROID_ID plus "_sdk" and the SDK level, then
     * passes it as the settings task argument, which doInBackground does not read.
     */
    public static String deviceKey = "08A3885D9463AE365B56C859AF40041A";
    public static String versionName = "_3.1.4";
    /**
     * Makes setRefreshRequested start the background task at most once per process; doInBackground
     * starts it on its own path.
     */
    private static boolean backgroundTaskStarted = false;
    private static MainApplication instance = null;
    /**
     * List country code. Get country code from language default of device
     */
    private static final List<String> supportedLocales = Arrays.asList("ar_SA,az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,es_ES,fa_IR,fi_FI,fr_FR,hr_HR,hu_HU,in_ID,it_IT,iw_IL,ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,pl_PL,pt_BR,ro_RO,ru_RU,sk_SK,sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,zh_TW,cn_TW,hk_TW".split(","));
    /**
     * When true, refreshData fetches even with a cached list, doInBackground preloads the ringtone
     * lists, and sendUpdateListBroadcast broadcasts.
     */
    private boolean refreshRequested = false;
    private SettingsLoadTask settingsTask;

    /**
     * A given stream has one line read, discarded and closed. Sources are tried in order: first
     * URL, backup URL, then Remote Config. Remote Config content with escaped quotes is used only
     * while full data is off, otherwise it falls through to the prefs-built default, as does any
     * exception.
     */
    private static CommonInfo loadCommonInfo(InputStream inputStream) {
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                reader.readLine();
            } catch (IOException e) {
                AppUtils.logException(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppUtils.logException(e, "Exception");
                }
            }
        }

        AppPrefs appPref = AppPrefs.getInstance();
        // Then load online content
        try {
            // get first link
            String content = fetchUrlContent(ApiConfig.configUrl);
            // Content from the first URL that mentions "firebase" is set aside and the backup URL
            // is tried.
            if (!content.isEmpty() && !content.contains("firebase")) {
                return parseConfig(content);
            }

            // get second link
            content = fetchUrlContent(ApiConfig.backupConfigUrl);
            if (!content.isEmpty()) {
                return parseConfig(content);
            }

            // get firebase content
            String firebaseName = AppUtils.getPackageSuffixedName(getInstance()
                    .getApplicationContext(), "configs");
            content = FirebaseRemoteConfig.getInstance().getString(firebaseName);
            // HTML-escaped quotes are turned back into real quotes before the JSON is parsed.
            if (content.contains("&quot;")) {
                if (!appPref.isFullData()) {
                    return parseConfig(content.replace("&quot;", "\""));
                }
            } else if (!content.isEmpty()) {
                return parseConfig(content);
            }
        } catch (Exception e) {
            AppUtils.logException(e, "MainApplication");
        }

        return CommonInfo.newCommonInfo(appPref);
    }

    /**
     * Parses the JSON into JsonSetting and saves its CommonInfo through ConfigSaver. It then
     * copies the non-empty storage pattern and failed-storage URL into ApiConfig and refreshes the
     * delay config. A parse failure, including a missing CommonInfo, is logged and answered with
     * the prefs-built default.
     */
    private static CommonInfo parseCommonInfo(String str, InputStream inputStream) {
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                reader.readLine();
            } catch (IOException e) {
                AppUtils.logException(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppUtils.logException(e, "Exception");
                }
            }
        }

        try {
            JsonSetting data = new com.google.gson.Gson().fromJson(str, JsonSetting.getType());
            CommonInfo commonInfo = data.getCommonInfo();
            ConfigSaver.save(commonInfo);
            if (!TextUtils.isEmpty(commonInfo.getOriginStoragePattern()))
                ApiConfig.originStorageFormat = commonInfo.getOriginStoragePattern();
            if (!TextUtils.isEmpty(commonInfo.getUrlStorageFailed()))
                ApiConfig.defaultStorageSetting = commonInfo.getUrlStorageFailed();
            if (!TextUtils.isEmpty(commonInfo.getDelayConfig())) {
                AppUtils.updateDelayConfig();
            }
            return commonInfo;
        } catch (Exception e) {
            AppUtils.logException(e, "MainApplication");
        }

        return CommonInfo.newCommonInfo(AppPrefs.getInstance());
    }

    /**
     * Detect country code from language setup on user device
     *
     * @return Country code. If language not inside list supported, this
     * function return OT (Other country)
     */
    public static String detectCountryCode() {
        // The first entry starting with the language wins; "fr" matches "fr_FR", the replace
        // leaves "FR", and that is saved. A language not in the list returns "OT" and saves
        // nothing.
        String appLang = Locale.getDefault().getLanguage().toLowerCase();
        String countryCode;
        for (String item : supportedLocales) {
            if (item.startsWith(appLang)) {
                countryCode = item.replace(appLang + "_", "");
                // Save country code
                AppPrefs.getInstance().setCountry(countryCode);
                return countryCode;
            }
        }

        // Case not found, return OT
        return "OT";
    }

    private static String resolveCountryCode(String codeUrl, String fallback) {
        return resolveCountryCodeOnline(codeUrl, fallback, true);
    }

    private static String resolveCountryCodeOnline(String codeUrl, String fallback,
                                                   boolean fallbackToDetect) {
        // The network is queried only when the current country is "OT" in any case and a URL is
        // configured; otherwise the given code comes back as is.
        if (!"OT".equalsIgnoreCase(fallback) || codeUrl.isEmpty()) {
            return fallback;
        }
        try {
            String raw = HttpFetcher.fetchTextRetrying(codeUrl
                    + "?lang=" + Locale.getDefault().getLanguage());
            if (raw != null) {
                // The reply is trimmed and upper-cased and kept only if it has two characters; "
                // us\n" becomes "US" and is stored under setting_country.
                fallback = raw.trim().toUpperCase();
                if (fallback.length() == 2) {
                    AppPrefs.getInstance().put("setting_country", fallback);
                    return fallback;
                }
            }
            // Other replies lead to locale detection; an exception returns the value as it stood.
            if (fallbackToDetect) {
                return detectCountryCode();
            }
        } catch (Exception e) {
            AppUtils.logException(e, "getCountryCode()");
        }
        return fallback;
    }

    /**
     * Synchronized and static so concurrent refreshes run one at a time. It resolves the country,
     * applies the delay, full-data and ad-style flags, and publishes commonInfo. It then fetches a
     * new default list only when there is no cached list or a refresh was requested, and the
     * server's last update is newer or zero. It returns true only after a new list is written to
     * prefs.
     */
    public static synchronized boolean refreshData(MainApplication app, CommonInfo commonInfo) {
        OutputStreamWriter writer = new OutputStreamWriter(System.out);
        try {
            writer.flush();
        } catch (IOException e) {
            // ignored
        }

        AppPrefs prefs = AppPrefs.getInstance();
        String country = resolveCountryCode(commonInfo.getCountryCodeURL(),
                prefs.getCountry());

        String countries = commonInfo.getDelayCountries();
        // Substring test on the delay list: with "VN,TH" and country "vn" the country is delayed.
        if (!countries.isEmpty() && countries.toLowerCase().contains(country.toLowerCase())) {
            SettingsLoadTask.delayedCountry = true;
        }
        // Full data is turned on only for non-delayed countries, when not already on, and while
        // the server is active.
        if (!SettingsLoadTask.isDelayedCountry() && !prefs.isFullData()
                && commonInfo.isActiveServer()) {
            prefs.put("getfulldata", true);
        }

        // Set style ifb
        if (commonInfo.getIfbCountries().toLowerCase().contains(country.toLowerCase())) {
            prefs.put("STYLE_ADS_KEY", "only_admob");
        }

        prefs.clearCache();
        commonInfo.setServer(prefs.getDomain());

        // Publishing commonInfo here is what lets BestUrlChecker run instead of returning at once.
        AppUtils.commonInfo = commonInfo;
        ApiConfig.create(commonInfo, Locale.getDefault().getLanguage(), country);
        // Time of the last default data update
        Long lastUpdate = prefs.getLong("setting_last_update", 1457836462781L);
        String pageId = prefs.getString("defaultPageId", "0");
        Set<String> jsonDataSet = prefs.getStringSetOrEmpty("DEFAULT_ONLINE_CACHE_DATA");
        boolean isNotCacheData = jsonDataSet == null || jsonDataSet.isEmpty();
        // With a cached list and no refresh request this only waits one second, skips the fetch
        // and returns false.
        if (!isNotCacheData && !app.refreshRequested) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isNotCacheData || app.refreshRequested) {
            if (commonInfo.getLastUpdate() > lastUpdate
                    || commonInfo.getLastUpdate() == 0L) {
                try {
                    String jsonData = "";
                    if (!AppUtils.isBlank(commonInfo.getUrlDefaultInfo())) {
                        String suffix = AppUtils.getSearchUrlSuffix();
                        String url = TextUtils.isEmpty(suffix) ? "" :
                                suffix.concat(RequestToken.create(app));
                        // Builds urlDefaultInfo?country=VN&page=0&config=true, then the suffix and
                        // request token only when the suffix is non-empty, then &appid.
                        String apiUrl = commonInfo.getUrlDefaultInfo().concat("?country=")
                                .concat(country).concat("&page=").concat(pageId).concat("&config=true")
                                .concat(url).concat("&appid=").concat(AppUtils.appId);
                        jsonData = HttpFetcher.fetchCachedText(apiUrl);
                    }
                    // The fallback sources are tried only when no cached list exists, so a refresh
                    // failure keeps the old cache.
                    if (AppUtils.isBlank(jsonData) && isNotCacheData) {
                        if (commonInfo.isSupportS3Default()) {
                            jsonData = HttpFetcher.fetchCachedText(ApiConfig.defaultConfigUrl);
                        } else {
                            // A status of -1 is Remote Config's last-fetch success; otherwise the
                            // default config URL is used and the failure is reported.
                            if (FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == -1) {
                                String path = AppUtils.getPackageSuffixedName(app
                                        .getApplicationContext(), "default_data");
                                jsonData = FirebaseRemoteConfig.getInstance().getString(path);
                            }
                            if (AppUtils.isBlank(jsonData)) {
                                // Remote Config failed
                                app.reportEvent("FirebaseRemoteFailed", "default_data", "1");
                                jsonData = HttpFetcher.fetchCachedText(ApiConfig.defaultConfigUrl);
                            }
                        }
                    }

                    if (!AppUtils.isBlank(jsonData)) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        JsonSetting data = gson.fromJson(jsonData, JsonSetting.getType());
                        Settings countrySetting = new Settings(country);
                        Settings otSetting = countrySetting;
                        boolean countryFound = false;
                        // Both a country match and an "ot" entry set pageId, so the later of the
                        // two in the server list decides it: with [VN, OT] and country VN the OT
                        // page id is saved.
                        for (Settings item : data.getServerInfo()) {
                            if (item.getCountry().equalsIgnoreCase(country)) {
                                pageId = item.getPageId();
                                countrySetting = item;
                                countryFound = true;
                            }
                            if (item.getCountry().equalsIgnoreCase("ot")) {
                                pageId = item.getPageId();
                                otSetting = item;
                            }
                        }
                        // A matched country with no ringtones falls back to the OT list; with no
                        // match at all both choices are the new Settings(country).
                        List<DefaultRingtone> countryRingtones = (countryFound ? countrySetting : otSetting)
                                .getRingtones();
                        List<DefaultRingtone> listRingtones = countryRingtones.isEmpty()
                                ? otSetting.getRingtones() : countryRingtones;

                        jsonDataSet = new HashSet<>();
                        // Indexes start at 1000 and rise in list order (1000, 1001, 1002 for three
                        // items); the HashSet keeps no order, so only the index records it.
                        Integer index = 1000;
                        for (DefaultRingtone ringtone : listRingtones) {
                            jsonDataSet.add(Ringtone.newRingtone(ringtone.getId(),
                                    ringtone.getName(),
                                    ringtone.getPath()).setIndex(index++).toString());
                        }
                        // List, page id and lastUpdate are written together, so the next run
                        // compares against this lastUpdate.
                        prefs.putStringSet("DEFAULT_ONLINE_CACHE_DATA", jsonDataSet);
                        prefs.put("defaultPageId", pageId);
                        prefs.put("setting_last_update", commonInfo.getLastUpdate());
                        return true;
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, "MainApplication", "Get info error ");
                }
            }
        }
        return false;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static CommonInfo parseConfig(String json) {
        return parseCommonInfo(json, null);
    }

    public static boolean loadAndRefresh(MainApplication app) {
        // A null stream skips the read-and-discard step.
        CommonInfo commonInfo = loadCommonInfo(null);
        return refreshData(app, commonInfo);
    }

    /**
     * Maps null, blank and failed fetches to "", which loadCommonInfo tests with isEmpty.
     */
    private static String fetchUrlContent(String url) {
        try {
            String raw = HttpFetcher.fetchCachedText(url);
            if (raw != null && !raw.trim().isEmpty()) {
                return raw;
            }
        } catch (Exception e) {
            AppUtils.logException(e, "MainApplication");
        }
        return "";
    }

    public synchronized void logEvent(String args) {
    }

    public synchronized void reportEvent(String category, String action, String name) {
        reportEventDetail(null, category, action, name);
    }

    public synchronized void reportEventDetail(String screenName, String category, String action, String name) {
    }

    /**
     * Turning the flag on also starts the background task, unless this method already did.
     */
    public void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
        if (refreshRequested && !backgroundTaskStarted) {
            backgroundTaskStarted = true;
            AppUtils.startBackgroundTask();
        }
    }

    /**
     * Send broadcast to close detail fragment/activity
     */
    public void sendCloseDetailBroadcast() {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", "MainApplication");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * The in-memory default list is always dropped; the broadcast and BackgroundInitThread run
     * only when a refresh was requested.
     */
    public void sendUpdateListBroadcast() {
        // Release memory
        AppUtils.defaultOnlineList = null;

        if (refreshRequested) {
            // Ask the ringtone list to update
            Intent updateIntent = new Intent("UpdateListView");
            updateIntent.putExtra("TabName", AppUtils.RingtoneSource.LISTRINGTONE.name());
            getApplicationContext().sendBroadcast(updateIntent);
            new BackgroundInitThread(this).start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.instance = this;
        deviceKey = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID) + "_sdk" + Build.VERSION.SDK_INT;
        AppPrefs.init(getApplicationContext());
        AnalyticsHelper.create(getApplicationContext());
        LogFlusher.flushLogs();
        AppUtils.initServerUrls(null);
        RequestToken.loadRange(this.getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppPrefs prefs = AppPrefs.getInstance();
            // Only on first open
            Long firstOpen = prefs.getLong("FirstOpenTime", 0L);
            // A first-open time of zero or less counts as the first open; this method only reads
            // it.
            if (firstOpen <= 0L) {
                AppUtils.createNotificationChannel(this.getApplicationContext());
            }
        }
        // Load default config
        settingsTask = new SettingsLoadTask(this);
        // The thread pool keeps the task from queueing behind other AsyncTasks; unzipping the
        // default data continues on the calling thread meanwhile.
        settingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceKey);
        DefaultDataLoader.ensureUnzipped(getApplicationContext());
    }

    /**
     * Holds the application weakly and does nothing once it has been collected.
     */
    static class SettingsLoadTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Static: refreshData only ever sets it to true, and nothing in this class clears it.
         */
        private static boolean delayedCountry = false;
        private WeakReference<MainApplication> appRef;

        public SettingsLoadTask(MainApplication app) {
            appRef = new WeakReference<>(app);
        }

        static boolean isDelayedCountry() {
            return delayedCountry;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            MainApplication app = appRef.get();
            if (app == null) {
                return false;
            }
            boolean hasNewRingtone = MainApplication.loadAndRefresh(app);
            // The preload and storage restart happen on this worker thread, after the refresh
            // finished.
            if (app.refreshRequested) {
                RingtoneRepository.getPopularRingtones();
                RingtoneRepository.getRingtones();
                AppUtils.startBackgroundTask();
                OriginStorageManager.getInstance().restart();
            }
            return hasNewRingtone;
        }

        @Override
        protected void onPostExecute(Boolean hasNewRingtone) {
            super.onPostExecute(hasNewRingtone);
            MainApplication app = appRef.get();
            if (app == null) {
                return;
            }
            try {
                AppPrefs prefs = AppPrefs.getInstance();
                prefs.clearCache();
                // While full data is off for a non-delayed country, a countdown with 600000 ms and
                // 300000 ms (ten and five minutes) starts and the list broadcast is skipped.
                if (!delayedCountry && !prefs.isFullData()) {
                    new FullDataCountDownTimer(this, 600000L, 300000L, prefs, app).start();
                    return;
                }
                if (hasNewRingtone) {
                    app.sendUpdateListBroadcast();
                }
            } catch (Exception e) {
                AppUtils.logException(e, "error on Mainapplication");
            }
        }
    }

}

/*
 * Gathers static helpers for a ringtone app. It picks storage folders and copies ringtone MP3s
 * into them, either from a local file that still exists or from a download. It keeps process-wide
 * ringtone lists in static fields, filled lazily from preferences, a JSON cache file or an asset,
 * and each loader holds the AppUtils.class lock while it loads; clearAllLists empties the lists so
 * the next getter call reloads them. initServerUrls writes the server base URLs and request
 * formats into ApiConfig, built from appId, so updateDelayConfig reruns it whenever appId changes,
 * and getSearchUrlSuffix only yields text after it has run. The rest covers remote config, job
 * scheduling, the notification channel, logging and small string helpers.
 */
package com.veldavia.ringtone.remix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veldavia.ringtone.remix.analytics.AnalyticsHelper;
import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.HttpFetcher;
import com.veldavia.ringtone.remix.category.RingtoneCategory;
import com.veldavia.ringtone.remix.model.CommonInfo;
import com.veldavia.ringtone.remix.model.Ringtone;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.service.NotificationJobService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * All members are static, and the class keeps no instance state.
 */
public class AppUtils {

    /**
     * The local part allows letters, digits, '_', '-' and '+', with dot-separated parts; the
     * domain must end in a label of two or more letters.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[_a-zA-Z0-9-+]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");
    /**
     * Mutable: updateDelayConfig can replace it, and initServerUrls concatenates it into the
     * config URLs and most request formats.
     */
    public static String appId = "dev6v2ringtoneremixv12";
    public static String packagePrefix = "com.veldavia";
    /**
     * Lazily loaded caches. A null or empty list makes its getter reload it, and clearAllLists
     * empties them in place.
     */
    public static List<Ringtone> infoList = null;
    public static List<Ringtone> cachedList = null;
    public static List<Ringtone> favoriteList = null;
    public static List<Ringtone> defaultOnlineList = null;
    public static CommonInfo commonInfo;
    private static Typeface typeface;
    private static String searchUrlFormat;
    private static boolean debugMode = false;
    /**
     * Starts at 1, and resetSessionCount returns it to 1 rather than 0.
     */
    private static int sessionCount = 1;

    /**
     * cacheChecked makes isSameAppPackage compute isSameApp only once per process.
     */
    private static boolean cacheChecked;
    private static boolean isSameApp;

    /**
     * Resolves the category's folder and a file name derived from the ringtone URL, then returns
     * the existing file or a fresh copy; null means the copy failed.
     */
    public static File getRingtoneFile(Context context, Ringtone ringtone, RingtoneCategory category) {
        File folder = getStorageFile(context, category.getFolderName());
        String fileName = buildRingtoneFileName(ringtone, category);
        return saveRingtoneFile(ringtone, folder, fileName);
    }

    public static File getStorageFile(Context context, String folderName) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Without the permission or a mounted
        // card, the folder falls back to <cacheDir>/files/<folderName>.
        boolean perm = android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        return (perm && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                ? createDirectories(Environment.getExternalStorageDirectory(), folderName)
                : createDirectories(context.getCacheDir(), "files", folderName);
    }

    /**
     * Uses the same fallback as getStorageFile, but with permission the path is
     * <external>/Android/data/<packageName>/files/<folderName>. When storage is unavailable the
     * two methods can therefore return the same folder.
     */
    public static File getAppStorageFile(Context context, String folderName, String packageName) {
        boolean perm = android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        return (perm && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                ? createDirectories(Environment.getExternalStorageDirectory(), "Android", "data", packageName, "files", folderName)
                : createDirectories(context.getCacheDir(), "files", folderName);
    }

    /**
     * Copies into parent/fileName from the ringtone's local file when it is offline and that file
     * exists, otherwise downloads it from its URL. Returns the file on success and null on
     * failure, deleting the partial file.
     */
    public static File saveRingtoneFile(Ringtone ringtone, File parent, String fileName) {
        String logTag = "";
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(parent, fileName);
            logTag = file.getPath();
            // An existing file is returned as it is, without checking its size, so a name that is
            // already present counts as saved.
            if (file.exists()) {
                return file;
            }
            // The empty file is created before the copy, and every failure path below deletes it
            // again.
            file.createNewFile();

            String path = ringtone.getFile();
            boolean downloadNew;

            // use the local file while it still exists, otherwise download it
            if (!ringtone.isOnline() && !isBlank(path) && new File(path).exists()) {
                downloadNew = false;
            } else {
                // Mutates the caller's ringtone: its file path is cleared and it is marked online,
                // so later calls on the same object download too.
                ringtone.setFile("").isOnline(true);
                downloadNew = true;
            }

            if (downloadNew) {
                // The ringtone URL is turned into a full request URL through ApiConfig's list
                // factory before it is opened.
                inputStream = HttpFetcher.openStream(ApiConfig.getInstance().newListFactory()
                        .newRequestForPath(ringtone.getUrl())
                        .getUrl());
            } else {
                inputStream = new FileInputStream(new File(path));
            }

            // A null stream skips the copy and falls through to the deletion below, which returns
            // null.
            if (inputStream != null) {
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, len);
                }

                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
                // The copy loop ends when read returns 0 or -1, and a new File for the same path
                // is returned.
                return new File(parent, fileName);
            }
        } catch (Exception ex) {
            logException(ex, "Utils", "Error save " + logTag + " \n" + ringtone.toString());
            CountryException countryException = new CountryException("Save mp3 error: " + logTag + "\n", ex);
            com.crashlytics.android.Crashlytics.logException(countryException);
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex2) {
                logException(ex2, "");
            }
            // drop the incomplete file so it is not taken as a saved ringtone later
            try {
                File file = new File(parent, fileName);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ex2) {
                logException(ex2, "");
            }
            return null;
        }
        // Reached only when no stream could be opened.
        try {
            File file = new File(parent, fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            logException(ex, "");
        }
        return null;
    }

    /**
     * Walks the child names one level at a time, creating each missing folder; mkdirs results are
     * ignored, so the returned folder may still not exist. Example: (cacheDir, "files", "x") gives
     * cacheDir/files/x. A null parent returns null once any child name is given.
     */
    public static File createDirectories(File parent, String... childs) {
        File parentfolder = parent;
        for (String childFolder : childs) {
            if (parentfolder == null) {
                return null;
            }
            parentfolder = new File(parentfolder, childFolder);
            if (!parentfolder.exists()) {
                parentfolder.mkdirs();
            }
        }
        if (!parentfolder.exists()) {
            parentfolder.mkdirs();
        }
        return parentfolder;
    }

    /**
     * Returns characters 56 to 62 of the list request format. Before initServerUrls has set that
     * format, the exception is logged and an empty string is returned.
     */
    public synchronized static String getSearchUrlSuffix() {
        try {
            return searchUrlFormat.substring(56, 63);
        } catch (Exception ex) {
            logException(ex);
            return "";
        }

    }

    public static String getAppPackageName(Context context) {
        try {
            // A null context falls back to the application instance.
            context = context == null ? MainApplication.getInstance() : context;
            return context.getPackageName();
        } catch (Exception ex) {
            logException(ex);
            return "";
        }
    }

    /**
     * Whitespace-only strings such as "  " count as blank.
     */
    public static boolean isBlank(String s) {
        return (s == null) || s.trim().isEmpty();
    }

    /**
     * Takes the last path segment of url() and cuts it at the first ".mp3" unless that is at
     * position 0. It removes "music" before lowercasing, so "Music" survives as "music", then
     * removes spaces and prefixes the category short code. Example with code S: ".../my music
     * Track.mp3" gives "my  Track", then "myTrack", then "S_mytrack.mp3".
     */
    private static String buildRingtoneFileName(Ringtone ringtone, RingtoneCategory type) {
        String fileName = ringtone.url();
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        if (fileName.indexOf(".mp3") > 0) {
            fileName = fileName.substring(0, fileName.indexOf(".mp3"));
        }
        return type.getShortCode() + "_" + fileName.replace("music", "").replace(" ", "").toLowerCase() + ".mp3";
    }

    /**
     * Every line, including the last, ends with "\n" in the result. The stream is always closed,
     * and on a read error the text read so far is returned.
     */
    public static String readStreamToString(InputStream in) {
        if (in == null) {
            return "";
        }
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = bufferReader.readLine()) != null) {
                total.append(line).append("\n");
            }
        } catch (IOException ex) {
            logException(ex, "error:");
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
                logException(ex, "error:");
            }
        }
        return total.toString();
    }

    /**
     * Collapses ",," pairs before splitting, but not longer runs: "a,,,b" becomes "a,,b" and
     * splits to ["a", "", "b"]. String.split drops trailing empty strings, so "a,b," gives ["a",
     * "b"].
     */
    public static List<String> splitToList(String split) {
        if (isBlank(split)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(split.replaceAll(",,", ",").split(",")));
    }

    public static <T> List<T> parseList(String json, Type typeOfT) {
        // Strings of two characters or fewer, such as "[]" or "{}", count as empty without calling
        // Gson. Parse errors are logged and also give an empty list.
        if (json == null || json.length() <= 2) {
            return new ArrayList<>();
        }
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            return (List<T>) gson.fromJson(json, typeOfT);
        } catch (Exception ex) {
            logException(ex, "Utils", "Exception");
        }
        return new ArrayList<>();
    }

    public static void fetchRemoteConfig(Activity context) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetches only when there has been no fetch yet or the last one failed, so after a
        // successful fetch this does nothing. Defaults are set first so values exist before the
        // fetch completes.
        if (remoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET || remoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE) {
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            // The listener is registered against the activity, so it is removed when the activity
            // stops.
            remoteConfig.fetch().addOnCompleteListener(context, new RemoteConfigCallback(remoteConfig, context));
        }
    }

    public static void scheduleNotificationJob(Context context, long delaySeconds) {
        try {
            ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
            // Job id 0 is fixed, so each call replaces any pending job with that id instead of
            // adding another.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
            // Example: a delay of 30 seconds gives a minimum latency of 30000 ms and a deadline of
            // 90000 ms, a one-minute window.
            builder.setMinimumLatency(delaySeconds * 1000L);
            builder.setOverrideDeadline((delaySeconds + 60) * 1000L); // maximum delay
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static void saveFavorites(Context context, List<Ringtone> favorites) {
        // The file holds the list's toString, which getFavorites parses back as a JSON array.
        // Clearing favoriteList forces that reload on the next read.
        writeCacheFile(context, "data_favorite.json", favorites.toString());
        favoriteList = null;
    }

    public static void logError(String tag, String message, Throwable throwable){
    }

    /**
     * With one message, that message becomes the log text. With two or more, the first is the tag,
     * the second is the text and any further ones are ignored. With none, the text stays "Error:
     * ".
     */
    public static void logException(Throwable throwable, String... messages) {
        String msg = "Error: ";
        String tag = "";
        if (messages == null || messages.length <= 0) {

        } else if (messages.length == 1) {
            msg = messages[0];
        } else if (messages.length > 1) {
            tag = messages[0];
            msg = messages[1];
        } else {
            return;
        }
        logError(tag, msg, throwable);
    }

    private static void clearCollection(Collection listData) {
        if (listData != null) {
            listData.clear();
        }
    }

    /**
     * Logs the messages with no throwable, using the same tag and text rules as logException.
     */
    public static void logMessage(String... msgs) {
        logException(null, msgs);
    }

    /**
     * Matches by fully qualified class name against every running service the ActivityManager
     * reports.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For "prefs" in package com.veldavia.ringtone.remix this returns
     * "prefs_com_veldavia_ringtone_remix".
     */
    public static String getPackageSuffixedName(Context context, String preferenceName) {
        preferenceName += "_" + context.getPackageName().replace(".", "_");
        return preferenceName;
    }

    /**
     * Concatenates the arguments in order with no separator.
     */
    private static String joinStrings(String... args) {
        String result = "";
        for (int i = 0; i < args.length; i++) {
            result += args[i];
        }
        return result;
    }

    /**
     * A non-empty system property "ringtone.host" (e.g. "http://127.0.0.2:8089") replaces the
     * scheme and host of a server URL, keeping its path.
     */
    private static String hostUrl(String url) {
        String host = System.getProperty("ringtone.host", "");
        return host.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", host);
    }

    /**
     * Loads the persisted set of ringtone JSON entries and keeps only those whose file still
     * exists. It renumbers them from 1 in ascending index order and returns them sorted by
     * descending index. An empty result is not kept as cached, so each call with nothing stored
     * reads preferences again.
     */
    public static List<Ringtone> getRingtoneList() {
        if (cachedList == null || cachedList.isEmpty()) {
            synchronized (AppUtils.class) {
                AppPrefs pref = AppPrefs.getInstance();
                Collection<String> dataSet = pref.getStringSetOrEmpty("RINGTONE_CACHE_DATA");
                List<Ringtone> temps = parseRingtoneSet(dataSet);
                // The ascending sort comes first so the new indices follow the old order. Example:
                // stored indices 3, 1, 2 where index 2's file is gone: old 1 is kept as 1, old 3
                // is kept as 2, and the returned order is [2, 1].
                Collections.sort(temps, new RingtoneComparator(true));


                //add only exist file
                int index = 1;
                List<Ringtone> filterItems = new ArrayList<>();
                for (Ringtone ringtone : temps) {
                    String file = ringtone.getFile();
                    // Each getFile() path is checked against the file system, and an entry whose
                    // file was deleted is dropped here.
                    if (new File(file).exists()) {
                        filterItems.add(ringtone.setIndex(index));
                        index++;
                    }
                }

                //replace new pref data
                if (filterItems.size() != temps.size()) {
                    Set<String> newData = new HashSet<String>();
                    for (Ringtone ring : filterItems) {
                        newData.add(ring.toString());
                    }
                    pref.putStringSet("RINGTONE_CACHE_DATA", newData);
                }
                // The descending order is only for the returned list; the renumbering above relies
                // on the ascending pass.
                Collections.sort(filterItems, new RingtoneComparator(false));
                cachedList = filterItems;
            }
        }
        return cachedList;
    }


    /**
     * Input without a "{" cannot hold a ringtone object, so it returns an empty list before any
     * parsing.
     */
    public static List<Ringtone> parseRingtoneList(String json) {
        List<Ringtone> result;
        try {
            if (json == null || json.isEmpty() || !json.contains("{")) {
                return new ArrayList<>();
            }
            result = parseList(json, Ringtone.getListType());
            return result;
        } catch (Exception ex) {
            logException(ex, "Utils", "getListRingTone error: ");
        }
        return new ArrayList<>();
    }

    // content holds entries separated by ';'; the codes of an entry start 3 characters after its key
    static List<String> findRegionCodes(String countryCode, String content) {
        // The key is found as the first occurrence of the uppercase code anywhere in content. Its
        // values run from three characters after it to the next ';' or to the end. Example:
        // content "US:a,b;EU:c;OT:d" with "us" gives ["a", "b"].
        int index = content.indexOf(countryCode.toUpperCase());
        if (index >= 0) {
            int next = content.indexOf(";", index + 2);
            int start = index + 3;
            String subString = content.substring(start, next > 0 ? next : content.length());
            // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
            return Arrays.asList(subString.split(","));
        }

        // Country codes that use the "EU" entry when content has no entry of their own. The commas
        // on both sides let the contains check below match whole codes only.
        String euCodes = ",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,kr,ja,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,";

        // Europe
        String checkCode = ",".concat(countryCode.toLowerCase()).concat(",");
        if (euCodes.contains(checkCode)) {
            index = content.indexOf("EU");
            if (index >= 0) {
                int next = content.indexOf(";", index + 2);
                int start = index + 3;
                String subString = content.substring(start, next > 0 ? next : content.length());
                return Arrays.asList(subString.split(","));
            }
        }

        // Asia
        String asianCodes = ",af,am,az,bh,bd,bt,bn,kh,cn,cx,cc,io,ge,hk,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,ps,ph,qa,sa,sg,lk,sy,tw,tj,th,tr,tm,ae,vn,";
        if (asianCodes.contains(checkCode)) {
            index = content.indexOf("ASI");
            if (index >= 0) {
                int next = content.indexOf(";", index + 2);
                // The start offset is the length of "ASI:", which is 4, because this key is three
                // letters long.
                int start = index + "ASI:".length();
                String subString = content.substring(start, next > 0 ? next : content.length());
                return Arrays.asList(subString.split(","));
            }
        }

        // Any other code retries once with "OT". That call ends here because "ot" is in neither
        // list, and it returns an empty list when "OT" is absent.
        if (!"OT".equalsIgnoreCase(countryCode)) {
            return findRegionCodes("OT", content);
        }
        return new ArrayList<>();
    }

    /**
     * A collection's toString wraps its items in "[...]" joined by ", ", so a set of JSON object
     * strings becomes a JSON array. An empty set gives "[]", which parseList returns as empty.
     */
    private static List<Ringtone> parseRingtoneSet(Collection<String> dataSet) {
        String json2 = dataSet.toString();
        List<Ringtone> result = parseList(json2, Ringtone.getListType());
        return result;
    }

    public static void createNotificationChannel(Context context) {
// Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The app name serves as both the channel name and its description.
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("d6ringtoneremix_notify_channel", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads inputData fully and closes it when one is given; a null stream, as passed by
     * updateDelayConfig, skips the reading.
     */
    public synchronized static void initServerUrls(InputStream inputData) {
        FileOutputStream fop = null;
        try {
            if (debugMode) {
                String fileName = "fileName";
                File file = new File(fileName);
                fop = new FileOutputStream(file);
            }
            if (fop != null) {
                try {
                    fop.close();
                } catch (IOException ex) {
                    logException(ex, "checkBuild Close Error: " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            logException(ex, "checkBuild Error: " + ex.getMessage());
        }

        if (debugMode) {
            OutputStreamWriter writer = new OutputStreamWriter(System.out);
            try {
                writer.close();
            } catch (IOException e) {
                logException(e, "Error");
            } finally {
                //clean up the writer resource
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ex) {
                        logException(ex, "initPrivateKey Close Error: " + ex.getMessage());
                    }
                }
            }
        }

        if (inputData != null) {
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputData));
            StringBuilder total = new StringBuilder();
            String line;
            try {
                while ((line = bufferReader.readLine()) != null) {
                    total.append(line + "\n");
                }
            } catch (IOException e) {
                logException(e, "Error");
            } finally {
                try {
                    inputData.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // This block locks the same AppUtils.class monitor that the synchronized static method
            // already holds, so it is re-entered rather than waited on.
            synchronized (AppUtils.class) {
                // Each absolute URL goes through hostUrl, so one system property can redirect
                // every server; the relative formats below are left unchanged.
                ApiConfig.countryUrl = hostUrl("https://ipinfo.io/country");

                // Config file names are appId followed by "gz_data.json", while defaultConfigUrl
                // stays fixed whatever appId is.
                ApiConfig.configUrl = joinStrings(hostUrl("https://s3-us-west-2.amazonaws.com/configstorage/"), appId, "gz_data.json");
                ApiConfig.backupConfigUrl = joinStrings(hostUrl("https://config-mirror.example/configs/"), appId, "gz_data.json");
                ApiConfig.defaultConfigUrl = hostUrl("https://s3-us-west-2.amazonaws.com/configstorage/default/dev6v2ringtoneremixv1gz_data.json");


                ApiConfig.defaultServer = hostUrl("https://api-server.example/minringtone/rest/");

                ApiConfig.defaultDomain = hostUrl("https://203.0.113.10/ringtonegz/rest/");

                ApiConfig.defaultServerNtf = hostUrl("https://notify-server.example/notification/rest/");

                ApiConfig.defaultStorage = hostUrl("http://storage-host.example/");

                ApiConfig.primaryStorage = hostUrl("http://203.0.113.11/ringstorage/");
                ApiConfig.secondaryStorage = hostUrl("http://203.0.113.12/ringstorage/");
                // The storage setting starts out as the primary storage URL.
                ApiConfig.defaultStorageSetting = ApiConfig.primaryStorage;


                // These are String.format patterns whose %s slots callers fill in. appId is
                // appended once here, so a later appId change needs this method to run again;
                // moreAppsFormat carries a fixed appid instead.
                ApiConfig.ringtoneListFormat = "%s?q=%s&coll=true&lang=%s&offset=%s&limit=%s&mobileid=%s&token=%s&appid=" + appId;
                // Kept for getSearchUrlSuffix.
                searchUrlFormat = ApiConfig.ringtoneListFormat;
                ApiConfig.keywordsFormat = "statistic?lang=%s&type=keyword&mobileid=%s&token=%s&appid=" + appId;
                ApiConfig.notifiesFormat = "notifies?lang=%s&os=android&firstopen=%s&lastopen=%s&type=%s&sentid=%s&mobileid=%s&token=%s&appid=" + appId;
                ApiConfig.downloadFormat = "download/%s?lang=%s&mobileid=%s&token=%s&appid=" + appId;

                ApiConfig.topDownloadsFormat = "ringtopdown?lang=%s&mobileid=%s&token=%s&appid=" + appId;
                ApiConfig.topNewFormat = "ringtopnew?lang=%s&mobileid=%s&token=%s&appid=" + appId;
                ApiConfig.moreAppsFormat = "apps?lang=%s&os=android&mobileid=%s&token=%s&appid=dev6v2ringtoneremix";

                ApiConfig.adClickFormat = "clickAdvertis?advid=%s&lang=%s&mobileid=%s&token=%s&appid=" + appId;
                ApiConfig.requestFormat = "requirering?type=%s&title=%s&singer=%s&email=%s&lang=%s&mobileid=%s&token=%s&appid=" + appId;
                ApiConfig.feedbackFormat = "feedback?content=%s&lang=%s&mobileid=%s&token=%s&appid=" + appId;
                // Only the host part goes through hostUrl, and appId is appended after the
                // rewrite.
                ApiConfig.originStorageFormat = hostUrl("https://origin-storage.example/originstorage/get-storage.php?lang=%s&token=%s&appid=") + appId;
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Writes data plus one line separator to <app storage>/txt/fileName, replacing any existing
     * file by deleting and recreating it. Returns false if the file cannot be created or written.
     */
    public synchronized static boolean writeCacheFile(Context context, String fileName, String data) {
        FileOutputStream fop = null;
        BufferedWriter writer = null;
        boolean result = false;
        try {
            File file = getTxtCacheFile(context, fileName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException ex) {
                    logException(ex, "Utils", "WriteFileCache Error: " + ex.getMessage());
                    return false;
                }
            } else {
                File oldFile = file;
                File folder = oldFile.getParentFile();
                oldFile.delete();
                // The replacement is built from the parent folder and the same name, so it points
                // to the same path.
                file = new File(folder, fileName);
                file.createNewFile();
            }
            fop = new FileOutputStream(file);
            writer = new BufferedWriter(new OutputStreamWriter(fop));
            writer.write(data);
            writer.newLine();
            result = true;
            return result;
        } catch (Exception ex) {
            logException(ex, "Utils", "WriteFileCache Error: " + ex.getMessage());
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (fop != null) {
                    fop.close();
                }
            } catch (IOException ex) {
                logException(ex, "Utils", "WriteFileCache Close Error: " + ex.getMessage());
            }

        }
        return result;
    }

    private static File getTxtCacheFile(Context context, String fileName) {
        return getPackageCacheFile(context, fileName, "txt");
    }

    private static File getPackageCacheFile(Context context, String fileName, String ext) {
        // The folder is keyed by MainActivity's package name, not by the runtime package name from
        // the context.
        File folder = getAppStorageFile(context, ext, MainActivity.class.getPackage().getName());
        return new File(folder, fileName);
    }

    /**
     * The parameter is a file name inside the same txt folder that writeCacheFile uses. A missing
     * or unreadable file gives an empty string, and readStreamToString closes the input.
     */
    public static String readCacheFile(Context context, String data) {
        String result = "";
        try {
            File file = getTxtCacheFile(context, data);
            if (!file.exists()) {
                return "";
            }
            InputStream input = new FileInputStream(file);
            result = readStreamToString(input);
        } catch (Exception ex) {
            // an unreadable cache file counts as empty
        }
        return result;
    }

    /**
     * Loads and parses data_favorite.json when the cached list is null or empty, so an empty
     * favorites file means a reread on every call.
     */
    public static List<Ringtone> getFavorites(Context context) {
        if (favoriteList == null || favoriteList.isEmpty()) {
            synchronized (AppUtils.class) {
                String json2 = readCacheFile(context, "data_favorite.json");
                List<Ringtone> result = parseList(json2, Ringtone.getListType());
                favoriteList = result;
            }

        }
        return favoriteList;
    }

    /**
     * Returns lines without their terminators and always closes the input; on a read error it
     * keeps the lines read so far.
     */
    public static List<String> readLines(InputStream input) {
        if (input == null) {
            return new ArrayList<>();
        }
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(input));
        String line;
        List<String> lines = new ArrayList<>();
        try {
            while ((line = bufferReader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ex) {
            logException(ex);
        } finally {
            try {
                input.close();
            } catch (IOException ex) {
                logException(ex);
            }
        }
        return lines;
    }

    /**
     * Clears the lists in place instead of nulling them, so any caller still holding one sees it
     * empty. Each getter rebuilds on its next call because it treats an empty list as not loaded.
     */
    public static void clearAllLists() {
        clearCollection(infoList);
        clearCollection(cachedList);
        clearCollection(favoriteList);
        clearCollection(defaultOnlineList);
    }

    public static boolean isValidEmail(String email) {
        return !isBlank(email) && EMAIL_PATTERN.matcher(email).matches();
    }

    public static int getSessionCount() {
        return sessionCount;
    }

    public static void resetSessionCount() {
        sessionCount = 1;
    }

    public static void incrementSessionCount() {
        sessionCount += 1;
    }

    /**
     * The font is loaded from assets on first use and then reused for the life of the process.
     */
    public static Typeface getAppTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    "fonts/source-sans-pro.regular.ttf");
        }
        return typeface;
    }

    /**
     * Returns an empty list without touching the cache unless the preferences report full data.
     * Otherwise it parses the stored set as a JSON array and sorts it by ascending index.
     */
    public static List<Ringtone> getDefaultOnlineRingtones() {
        if (!AppPrefs.getInstance().isFullData()) {
            return new ArrayList<>();
        }
        if (defaultOnlineList == null || defaultOnlineList.isEmpty()) {
            synchronized (AppUtils.class) {
                try {
                    Collection<String> dataSet = AppPrefs.getInstance().getStringSetOrEmpty("DEFAULT_ONLINE_CACHE_DATA");
                    String json2 = dataSet.toString();
                    // parseRingtoneList needs a "{" in the joined text, so an empty stored set
                    // gives "[]" and an empty list.
                    defaultOnlineList = parseRingtoneList(json2);
                    Collections.sort(defaultOnlineList, new RingtoneComparator(true));
                } catch (Exception ex) {
                    logException(ex, "load default online error: ");
                    defaultOnlineList = new ArrayList<>();
                }
            }
        }
        return defaultOnlineList;
    }


    public static List<Ringtone> getInfoRingtones(Context context) {
        if (infoList == null || infoList.isEmpty()) {
            synchronized (AppUtils.class) {
                try {
                    // A null context falls back to the application context.
                    context = context == null ? MainApplication.getInstance().getApplicationContext() : context;
                    InputStream in = context.getAssets().open("infodata.json");
                    String data = readStreamToString(in);
                    // Any failure, such as a missing asset, leaves an empty list, which the next
                    // call retries.
                    infoList = parseRingtoneList(data);
                } catch (Exception ex) {
                    logException(ex, "Utils", "Read asset error");
                    infoList = new ArrayList<>();
                }
            }
        }
        return infoList;
    }

    /**
     * A non-empty "delay_config_key" preference becomes the new appId, and initServerUrls rebuilds
     * every URL with it.
     */
    public static void updateDelayConfig() {
        if (!TextUtils.isEmpty(AppPrefs.getInstance().getStringOrEmpty("delay_config_key"))) {
            appId = AppPrefs.getInstance().getStringOrEmpty("delay_config_key");
            initServerUrls(null);
        }
    }

    /**
     * With ascending true the smallest index comes first, and false reverses the comparison.
     * getIndex must return a non-null value, since compareTo is called on it.
     */
    private static class RingtoneComparator implements Comparator<Ringtone> {
        private boolean ascending = true;

        private RingtoneComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(Ringtone first, Ringtone secondary) {
            return ascending ? first.getIndex().compareTo(secondary.getIndex()) : secondary.getIndex().compareTo(first.getIndex());
        }
    }

    /**
     * Compares the package name, ignoring case, with packagePrefix + "." + AnalyticsHelper.appTag
     * once and caches the answer. If that throws, nothing is cached and the previous value, false
     * at first, is returned.
     */
    public static boolean isSameAppPackage(Context context) {
        try {
            if (!cacheChecked) {
                if (context.getPackageName().equalsIgnoreCase(packagePrefix.concat(".").concat(AnalyticsHelper.appTag))) {
                    isSameApp = true;
                } else {
                    isSameApp = false;
                }
                cacheChecked = true;
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return isSameApp;
    }

    public enum RingtoneSource {
        LISTRINGTONE, FAVORITE, MOREAPP, SEARCH
    }

    /**
     * Each call starts a new thread running a fresh BestUrlChecker.
     */
    public static void startBackgroundTask() {
        new Thread(new BestUrlChecker()).start();
    }
}

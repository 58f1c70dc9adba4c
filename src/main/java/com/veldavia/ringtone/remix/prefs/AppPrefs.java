/*
 * Wraps one private SharedPreferences file as a singleton that is built lazily from the
 * application context, or replaced by init. Typed getters and put read and write single keys, and
 * put commits at once. Several flags are read once and then kept in fields; clearCache drops some
 * of them so the next read goes back to the preferences. Writing through put does not refresh
 * those cached fields. isRandomStyle turns the ad-style string into a yes/no answer for showing
 * banners.
 */
package com.veldavia.ringtone.remix.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldavia.ringtone.remix.MainApplication;
import com.veldavia.ringtone.remix.api.ApiConfig;

import java.util.HashSet;
import java.util.Set;

public class AppPrefs {
    private static AppPrefs instance;
    private boolean randomStyle = false;
    private SharedPreferences preferences;
    private String styleAds = null;
    private String country = "OT";
    /**
     * For these boxed flags, null means the value has not been read yet.
     */
    private Boolean playHandler = null;
    private Boolean supportInter = null;
    private Boolean fullData = null;
    private Boolean logPlay;
    private Boolean supportIronsrc = null;

    private AppPrefs(Context context) {
        preferences = context.getSharedPreferences("dev6v2ringremixv2_pref", Context.MODE_PRIVATE);
    }

    /**
     * Always replaces the current singleton.
     */
    public static AppPrefs init(Context context) {
        instance = new AppPrefs(context);
        return instance;
    }

    /**
     * Returns null while the application instance is unavailable.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = init(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    public int getInt(String key, int value) {
        return preferences.getInt(key, value);
    }

    /**
     * The default is unboxed, so it must not be null.
     */
    public long getLong(String key, Long value) {
        return preferences.getLong(key, value);
    }

    /**
     * Saves the value by its runtime type, so put("k", 3) goes to putInt. A null value removes the
     * key, and other types, such as Double, write nothing although commit still runs; commit
     * writes synchronously.
     */
    public AppPrefs put(String key, Object value) {
        SharedPreferences.Editor editor = edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, String.valueOf(value));
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.commit();
        return this;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        // Copies the stored set, since the set SharedPreferences returns must not be modified.
        return new HashSet<>(preferences
                .getStringSet(key, defValue));
    }

    /**
     * Only these four caches are dropped; playHandler, logPlay, country and randomStyle keep their
     * values.
     */
    public void clearCache() {
        styleAds = null;
        fullData = null;
        supportInter = null;
        supportIronsrc = null;
    }

    public void setBoolean(String key, Boolean value) {
        put(key, value);
    }

    public boolean getBooleanFalse(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean value) {
        return preferences.getBoolean(key, value);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    public AppPrefs putStringSet(String key, Set<String> values) {
        edit().putStringSet(key, values).commit();
        return this;
    }

    public String getStringOrEmpty(String key) {
        return getString(key, "");
    }

    public synchronized String getStyleAds() {
        if (styleAds == null) {
            // Falls back to "admob_validate" when nothing is stored.
            styleAds = getString("STYLE_ADS_KEY", "admob_validate");
        }
        return styleAds;
    }

    public Set<String> getStringSetOrEmpty(String key) {
        return getStringSet(key, new HashSet());
    }

    public synchronized String getCountry() {
        // While the field equals "OT", ignoring case, it is read from "setting_country", with the
        // detected code as default; a stored "OT" is therefore read again on every call.
        if ("OT".equalsIgnoreCase(country)) {
            country = getString("setting_country", MainApplication.detectCountryCode());
        }
        return country;
    }

    /**
     * Changes only the in-memory value; nothing is written to preferences.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    public String getDomain() {
        // A custom domain is used only when the full-data flag is set.
        if (isFullData()) {
            return getString("setting_domain", ApiConfig.defaultServer);
        }
        return ApiConfig.defaultServer;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isFullData() {
        if (fullData == null) {
            fullData = getBooleanFalse("getfulldata");
        }
        return fullData;
    }

    public synchronized boolean isLogPlay() {
        if (logPlay == null) {
            logPlay = getBooleanFalse("log_play");
        }
        return logPlay;
    }

    public boolean isPlayHandler() {
        if (playHandler == null) {
            playHandler = getBoolean("play_handler", true);
        }
        return playHandler;
    }

    public boolean isRandomStyle() {
        // With "random" the value flips on each call; since the field starts false, calls return
        // true, false, true and so on. With any other style it is true only for "admob_validate"
        // or "only_admob". The styleAds field is filled by getStyleAds before it is used.
        if (getStyleAds().equals("random")) {
            randomStyle = !randomStyle;
        } else {
            randomStyle = styleAds.equals("admob_validate") || styleAds.equals("only_admob");
        }
        return randomStyle;
    }

    public boolean isSupportInter() {
        if (supportInter == null) {
            supportInter = getBooleanFalse("supportInter");
        }
        return supportInter;
    }

    public boolean isSupportIronsrc() {
        if (supportIronsrc == null) {
            supportIronsrc = getBooleanFalse("supportIronsrc");
        }
        return supportIronsrc;
    }
}

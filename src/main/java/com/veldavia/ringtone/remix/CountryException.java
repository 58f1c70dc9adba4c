/*
 * Wraps an API failure as a checked exception whose message puts the stored country setting, "OT"
 * when none is set, in front of both messages.
 */
package com.veldavia.ringtone.remix;

import com.veldavia.ringtone.remix.prefs.AppPrefs;

/**
 * Attach country info to api errors.
 */
public class CountryException extends Exception {
    public CountryException(String detailMessage, Throwable throwable) {
        // For example, with country "OT", detail "load" and cause message "timeout", the message
        // reads "Country: OT msg: load :: timeout".
        super(
                "Country: " + AppPrefs.getInstance().getString("setting_country", "OT") + " msg: " + detailMessage + " :: " + throwable.getMessage(),
                throwable
        );
    }
}

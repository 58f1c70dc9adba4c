/*
 * Holds settings for one country: the country code, a page id that can be read but not set here,
 * and a replaceable list of default ringtones.
 */
package com.veldavia.ringtone.remix.model;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    private String pageId;
    private String country;
    private List<DefaultRingtone> ringtones;

    public Settings(String country) {
        // Starts with an empty list so getRingtones is non-null until setRingtones is given null.
        this.ringtones = new ArrayList<>();
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    public String getPageId() {
        return this.pageId;
    }

    public List<DefaultRingtone> getRingtones() {
        return this.ringtones;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRingtones(List<DefaultRingtone> ringtones) {
        this.ringtones = ringtones;
    }
}

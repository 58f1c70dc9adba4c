/*
 * No code assigns the fields, so they hold what Gson reads, or null when the data lacks a key.
 */
package com.veldavia.ringtone.remix.model;

/**
 * One ringtone of a country's default list in the settings data, read by Gson: id, name and its
 * path on the storage.
 */
public class DefaultRingtone {
    private String id;
    private String name;
    private String path;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}

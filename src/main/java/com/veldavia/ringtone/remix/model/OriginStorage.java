package com.veldavia.ringtone.remix.model;

import android.text.TextUtils;

import b.b.c.c.a_2;
import b.b.c.o;

import java.lang.reflect.Type;

public class OriginStorage {


    private String lang;
    private String storageOrigin;
    private String folderSupport;
    private String storageNCVN;
    public static Type getType()
    {
        return new a_2<OriginStorage>(){}.getType();
    }

    public String getFolderSupport() {
        return folderSupport;
    }

    /**
     * A null or empty lang returns "en_OT", the same tag ApiConfig.langCountry starts with.
     */
    public String getLang() {
        return TextUtils.isEmpty(lang) ? "en_OT" : lang;
    }

    public String getStorageNCVN() {
        return storageNCVN;
    }

    public String getStorageOrigin() {
        return storageOrigin;
    }


    /**
     * Serializes this object with its own type. Unlike ApiConfig.toString, there is no fallback if
     * that throws.
     */
    @Override
    public String toString() {
        o son = new o();
        java.lang.reflect.Type type = OriginStorage.getType();
        String json = son.a(this,type);
        return json;
    }
}

/*
 * Gson model for a storage description with a language tag, an origin storage, a supported folder
 * and another storage value; it has only getters, so its values come from deserialization.
 */
package com.veldavia.ringtone.remix.model;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public class OriginStorage {


    private String lang;
    private String storageOrigin;
    private String folderSupport;
    private String storageNCVN;
    public static Type getType()
    {
        return new TypeToken<OriginStorage>(){}.getType();
    }

    public String getFolderSupport() {
        return folderSupport;
    }

    public String getLang() {
        // An empty or missing lang reads as "en_OT", the same value ApiConfig starts langCountry
        // with.
        return TextUtils.isEmpty(lang) ? "en_OT" : lang;
    }

    public String getStorageNCVN() {
        return storageNCVN;
    }

    public String getStorageOrigin() {
        return storageOrigin;
    }


    /**
     * Serializes the object back to JSON with Gson, using getType.
     */
    @Override
    public String toString() {
        Gson son = new Gson();
        java.lang.reflect.Type type = OriginStorage.getType();
        String json = son.toJson(this,type);
        return json;
    }
}

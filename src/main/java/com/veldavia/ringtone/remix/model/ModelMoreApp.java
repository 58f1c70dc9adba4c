package com.veldavia.ringtone.remix.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Entry with an id, a link, an image link and a title. No getter applies a default, so each may
 * return null.
 */
public class ModelMoreApp {
    public static Type getType()
    {
        return new TypeToken<ModelMoreApp>(){}.getType();
    }

    private String Id;
    private String link;
    private String linkImage;
    private String title;

    public String getId() {
        return Id;
    }

    public String getmLink() {
        return link;
    }

    public String getmLinkImage() {
        return linkImage;
    }

    public String getmTilte() {
        return title;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setmLink(String mLink) {
        this.link = mLink;
    }

    public void setmLinkImage(String mLinkImage) {
        this.linkImage = mLinkImage;
    }

    public void setmTilte(String mTilte) {
        this.title = mTilte;
    }
}

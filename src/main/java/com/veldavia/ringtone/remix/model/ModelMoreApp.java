/*
 * Holds an id, a link, an image link and a title through plain accessors; getType returns the Gson
 * Type for this class.
 */
package com.veldavia.ringtone.remix.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ModelMoreApp {
    public static Type getType()
    {
        return new TypeToken<ModelMoreApp>(){}.getType();
    }

    /**
     * The field is named Id with a capital I, so by default Gson matches the JSON key "Id", not
     * "id".
     */
    private String Id;
    private String link;
    private String linkImage;
    private String title;

    public String getId() {
        return Id;
    }

    public String getLink() {
        return link;
    }

    public String getLinkImage() {
        return linkImage;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinkImage(String linkImage) {
        this.linkImage = linkImage;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

/*
 * Abstract provider of a request URL; toString returns that URL.
 */
package com.veldavia.ringtone.remix.api;

public abstract class UrlSource {
    public abstract String getUrl();

    @Override
    public String toString() {
        return getUrl();
    }
}

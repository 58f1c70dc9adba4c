/*
 * Holds four user-entered text values and returns each one Uri-encoded, ready to be formatted into
 * a request URL.
 */
package com.veldavia.ringtone.remix.model;

import android.net.Uri;

public class ModelRequest {
    private String requestType;
    private String title;
    private String sigler;
    private String email;

    /**
     * Each value is converted to a String here, so a null argument throws NullPointerException;
     * encoding happens on every getter call, so a space comes back as %20.
     */
    public ModelRequest(CharSequence requestType, CharSequence title, CharSequence sigler, CharSequence email) {
        this.requestType = requestType.toString();
        this.title = title.toString();
        this.sigler = sigler.toString();
        this.email = email.toString();
    }

    public String  getEmail() {
        return Uri.encode(email);
    }

    public String getRequestType() {
        return Uri.encode(requestType);
    }

    public String getSigler() {
        return Uri.encode(sigler);
    }

    public String getTitle() {
        return Uri.encode(title);
    }
}

package com.veldavia.ringtone.remix.api;

import com.google.firebase.e.RequestToken;
import com.veldavia.ringtone.remix.MainApplication;

class ServerUrlRequest extends ApiConfig.TemplateRequest {
    final ApiConfig api;
    final String id;

    ServerUrlRequest(ApiConfig apiConfig, String format, String id) {
        // TemplateRequest is an inner class of ApiConfig, so it needs this qualified super call to
        // get its enclosing instance.
        apiConfig.super(format);
        this.api = apiConfig;
        this.id = id;
    }

    @Override
    public String getUrl() {
        ApiConfig instance = ApiConfig.getInstance();
        // The server is read on every call, so a server change applies to existing requests. The
        // format receives, in order, the id, language-country, device key and the token.
        return instance.getServer() + String.format(this.format, this.id, instance.langCountry, MainApplication.deviceKey, RequestToken.create(this.api.getContext()));
    }
}

package com.veldavia.ringtone.remix.api;

import com.google.firebase.e.RequestToken;
import com.veldavia.ringtone.remix.MainApplication;

class ServerUrlRequest extends ApiConfig.TemplateRequest {
    final ApiConfig api;
    final String path;

    ServerUrlRequest(ApiConfig apiConfig, String str, String str2) {
        // TemplateRequest is an inner class of ApiConfig, so it needs this qualified super call to
        // get its enclosing instance.
        apiConfig.super(str);
        this.api = apiConfig;
        this.path = str2;
    }

    @Override
    public String getUrl() {
        ApiConfig instance = ApiConfig.getInstance();
        // The server is read on every call, so a server change applies to existing requests. The
        // format receives, in order, the path, language-country, device key and a context-derived
        // value.
        return instance.getServer() + String.format(this.format, new Object[]{this.path, instance.langCountry, MainApplication.deviceKey, RequestToken.create(this.api.getContext())});
    }
}

/*
 * Gson type token for ApiConfig that also carries one ApiConfig instance.
 */
package com.veldavia.ringtone.remix.api;

class ApiServiceHolder extends com.google.gson.reflect.TypeToken<ApiConfig> {
    final ApiConfig apiConfig;

    ApiServiceHolder(ApiConfig apiConfig) {
        this.apiConfig = apiConfig;
    }
}

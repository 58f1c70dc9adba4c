package com.veldavia.ringtone.remix.api;

/**
 * Keeps a reference to the ApiConfig it was created for.
 */
class ApiServiceHolder extends b.b.c.c.a_2<ApiConfig> {
    final ApiConfig client;

    ApiServiceHolder(ApiConfig apiConfig) {
        this.client = apiConfig;
    }
}

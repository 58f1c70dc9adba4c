/*
 * Receives the result of a Firebase Remote Config fetch; a failed fetch is ignored, so the
 * previously active values stay in effect. On success it activates the fetched values and reads
 * the JSON stored under a key built from the package name and "configs". When the conditions below
 * hold, it parses that JSON into CommonInfo on the callback thread and hands it to
 * ApplyConfigRunnable on a new thread.
 */
package com.veldavia.ringtone.remix;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veldavia.ringtone.remix.model.CommonInfo;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

final class RemoteConfigCallback implements OnCompleteListener<Void> {
    final FirebaseRemoteConfig remoteConfig;
    final Activity activity;

    RemoteConfigCallback(FirebaseRemoteConfig remoteConfig, Activity activity) {
        this.remoteConfig = remoteConfig;
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            // Activation has to come before getString; without it, getString would return the
            // previously active values instead of the freshly fetched ones.
            remoteConfig.activateFetched();

            String configJson = remoteConfig.getString(
                    AppUtils.getPackageSuffixedName(activity.getApplicationContext(), "configs"));

            // The config is applied only when the JSON has no "&quot;" entity and the stored
            // domain contains "min". Otherwise it is silently ignored.
            if (!configJson.contains("&quot;") && AppPrefs.getInstance().getDomain().contains("min")) {
                MainApplication application = ((MainApplication) (activity.getApplication()));
                CommonInfo info = MainApplication.parseConfig(configJson);

                new Thread(
                        new ApplyConfigRunnable(this, application, info)
                ).start();
            }
        }
    }
}

/*
 * Copies each value of a CommonInfo into AppPrefs under fixed keys, then calls clearCache once all
 * writes are done.
 */
package com.veldavia.ringtone.remix.config;

import com.veldavia.ringtone.remix.model.CommonInfo;
import com.veldavia.ringtone.remix.prefs.AppPrefs;

public class ConfigSaver {
    public static void save(CommonInfo infoConfigModel) {
        AppPrefs appPrefs = AppPrefs.getInstance();
        // Key strings must match those used wherever these settings are read back; renaming one
        // here leaves the old value stored under the old key.
        appPrefs.put("setting_domain", infoConfigModel.getServer());
        appPrefs.put("setting_storage", infoConfigModel.getStorage());
        appPrefs.put("setting_domain_ntf", infoConfigModel.getServerNtf());
        appPrefs.put("await_send", infoConfigModel.getAwaitSend());
        appPrefs.put("max_listen", infoConfigModel.getMaxListen());
        appPrefs.put("STYLE_ADS_KEY", infoConfigModel.getTypeAds());
        appPrefs.put("supportNative", infoConfigModel.isSupportNative());
        appPrefs.put("supportInter", infoConfigModel.isSupportInter());
        appPrefs.put("waitingShowNextInter", infoConfigModel.getWaitingShowInter());
        appPrefs.put("supportIronsrc", infoConfigModel.isSupportIronsrc());
        appPrefs.put("log_play", infoConfigModel.isLogPlay());
        appPrefs.put("supportOpenWeb", infoConfigModel.getSupportOpenWeb());
        appPrefs.put("coordinator", infoConfigModel.isCoordinator());
        appPrefs.put("inter_unit_id", infoConfigModel.getInterUnitId());
        appPrefs.put("delay_config_key", infoConfigModel.getDelayConfig());
        // Called last, after all fifteen puts.
        appPrefs.clearCache();
    }
}

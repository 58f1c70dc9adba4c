/*
 * Describes each ringtone target with a setting key, numeric flag, folder name, message pair,
 * short code and preference key. Message lookups are delegated to the attached CategoryMessage.
 */
package com.veldavia.ringtone.remix.category;

public enum RingtoneCategory {
    RINGTONE("is_ringtone", 1, "Ringtones", CategoryMessage.RINGTONE, "ring", "keysavephone"),
    NOTIFICATION("is_notification", 2, "notifications", CategoryMessage.NOTIFICATION, "ntf", "key_save_notifi"),
    ALARM("is_alarm", 4, "alarms", CategoryMessage.ALARM, "alm", "key_save_alarm"),
    /**
     * DOWNLOAD and FAVORITE share both the is_ringtone key and the flag 10000, so neither value
     * alone tells them apart.
     */
    DOWNLOAD("is_ringtone", 10000, "Download", CategoryMessage.DOWNLOAD, "down", "download"),
    FAVORITE("is_ringtone", 10000, "Favorite", CategoryMessage.FAVORITE, "favorite", "favorite");

    private String settingKey;
    private String folderName;
    private String shortCode;
    private String prefKey;
    private int flag = 0;
    private CategoryMessage messages;

    RingtoneCategory(String settingKey, int flag, String folderName, CategoryMessage categoryMessage, String shortCode, String prefKey) {
        this.settingKey = settingKey;
        this.flag = flag;
        this.messages = categoryMessage;
        this.folderName = folderName;
        this.shortCode = shortCode;
        this.prefKey = prefKey;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public int getFlag() {
        return flag;
    }

    public int getErrorMessage() {
        return messages.getErrorRes();
    }

    public int getSuccessMessage() {
        return messages.getSuccessRes();
    }

    public String getSettingKey() {
        return settingKey;
    }

    public String getSettingName() {
        // Strips the "is_" prefix, so "is_alarm" gives "alarm", while DOWNLOAD and FAVORITE both
        // give "ringtone".
        return settingKey.replace("is_", "");
    }

    public String getShortCode() {
        return shortCode;
    }
}

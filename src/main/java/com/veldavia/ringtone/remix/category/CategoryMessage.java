/*
 * Pairs each category with the string resources shown after an action succeeds or fails;
 * RingtoneCategory reads them through its messages field.
 */
package com.veldavia.ringtone.remix.category;

import com.veldavia.ringtone.remix.R;

public enum CategoryMessage {
    RINGTONE(R.string.default_ringtone_success, R.string.default_ringtone_error),
    NOTIFICATION(R.string.default_notification_success, R.string.default_notification_error),
    ALARM(R.string.default_alarm_success, R.string.default_alarm_error),
    DOWNLOAD(R.string.download_success, R.string.download_error),
    /**
     * The second slot here holds the unfavorite text, so getErrorRes returns it for FAVORITE.
     */
    FAVORITE(R.string.favorite_success, R.string.unfavorite_success);

    private int successRes;
    private int errorRes;

    CategoryMessage(int success, int error) {
        this.successRes = success;
        this.errorRes = error;
    }

    public int getErrorRes() {
        return errorRes;
    }

    public int getSuccessRes() {
        return successRes;
    }
}

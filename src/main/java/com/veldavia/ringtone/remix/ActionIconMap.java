/*
 * Maps resource view ids to the RingtoneCategory their click applies, with each icon id and its
 * text id put under the same category so either view resolves to one action. SparseArray.get on an
 * id not put here returns null.
 */
package com.veldavia.ringtone.remix;

import android.util.SparseArray;

import com.veldavia.ringtone.remix.category.RingtoneCategory;

final class ActionIconMap extends SparseArray<RingtoneCategory> {

  /**
   * Filled once, at construction: five categories with two ids each, ten entries in all.
   */
  ActionIconMap() {
    put(R.id.icon_set_call, RingtoneCategory.RINGTONE);
    put(R.id.text_set_call, RingtoneCategory.RINGTONE);
    put(R.id.icon_set_sms, RingtoneCategory.NOTIFICATION);
    put(R.id.text_set_sms, RingtoneCategory.NOTIFICATION);
    put(R.id.icon_set_alarm, RingtoneCategory.ALARM);
    put(R.id.text_set_alarm, RingtoneCategory.ALARM);
    put(R.id.icon_download, RingtoneCategory.DOWNLOAD);
    put(R.id.text_download, RingtoneCategory.DOWNLOAD);
    put(R.id.icon_favorite, RingtoneCategory.FAVORITE);
    put(R.id.text_favorite, RingtoneCategory.FAVORITE);
  }
  
}

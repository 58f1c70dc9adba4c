/*
 * Confirms a ringtone reset through the shared dialog base, handing back a RESET_CONFIRM intent
 * that carries the user's isApproved answer.
 */
package com.veldavia.ringtone.remix;

import android.content.Intent;

public class DialogConfirmResetRingtone extends com.veldavia.ringtone.remix.ui.BaseDialogActivity {

    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("RESET_CONFIRM");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }

    @Override
    protected int getMessageResId() {
        return R.string.msg_confirm_reset_ringtone;
    }
}

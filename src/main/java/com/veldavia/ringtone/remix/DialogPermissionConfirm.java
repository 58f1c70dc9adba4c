/*
 * Builds a CloseDetailActivity intent marked SendFrom Dialog with the answer, matching the filter
 * DetailActivity's CloseReceiver registers.
 */
package com.veldavia.ringtone.remix;

import android.content.Intent;

public class DialogPermissionConfirm extends com.veldavia.ringtone.remix.ui.BaseDialogActivity {
    @Override
    protected Intent createResultIntent(boolean isApproved) {
        Intent intent = new Intent("CloseDetailActivity");
        intent.putExtra("SendFrom", "Dialog");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }
}

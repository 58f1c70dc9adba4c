/*
 * Asks the user to connect to a network. Approving opens the system Settings screen, with request
 * code 1111, before the base class handles the choice; no result intent is supplied.
 */
package com.veldavia.ringtone.remix;

import android.content.Intent;
import android.provider.Settings;

public class DialogRequireInternet extends com.veldavia.ringtone.remix.ui.BaseDialogActivity {
    @Override
    protected Intent createResultIntent(boolean isApproved) {
        return null;
    }

    @Override
    protected void onChoice(boolean isApproved) {
        if (isApproved)
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1111);
        super.onChoice(isApproved);
    }

    @Override
    protected int getMessageResId() {
        return R.string.msg_toast_connect_network;
    }
}

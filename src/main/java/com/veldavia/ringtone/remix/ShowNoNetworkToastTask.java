/*
 * Tells the user that the network is missing. For the first five runs it opens a dialog activity;
 * after that, or if the dialog cannot start, it shows a short toast. The counter is a static field
 * in NetworkUtil and is shared by every instance.
 */
package com.veldavia.ringtone.remix;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Trivial task used by NetworkUtil.
 */
final class ShowNoNetworkToastTask implements Runnable {
    final Context context;

    /**
     * Construct.
     *
     * @param mContext that is used for the dialog and the toast message
     */
    ShowNoNetworkToastTask(Context mContext) {
        this.context = mContext;
    }

    @Override
    public void run() {
        // For example, on the sixth run the count is already 5, so this block is skipped and only
        // the toast appears.
        if (NetworkUtil.toastShowCount < 5) {
            NetworkUtil.toastShowCount ++;
            AppUtils.logMessage("mIsShowToast = " + NetworkUtil.toastShowCount);
            try {
                Intent intent = new Intent(context, DialogRequireInternet.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.getApplicationContext().startActivity(intent);
                // Returning here skips the toast once the dialog has started.
                return;
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
        Toast.makeText(context, context.getString(R.string.msg_toast_connect_network), Toast.LENGTH_SHORT).show();
    }
}

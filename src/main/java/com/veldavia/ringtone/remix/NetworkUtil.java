package com.veldavia.ringtone.remix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

/**
 * Examines the current network state and, on request, alerts the user if the network isn't present.
 */
public class NetworkUtil {

    /**
     * Counts dialog attempts; ShowNoNetworkToastTask stops opening the dialog once this reaches 5.
     */
    static int toastShowCount = 0;

    /**
     * Determines if the device has network connectivity.
     *
     * @param context The application's context
     * @return Whether or not the device has network connectivity
     */
    public static boolean isOnline(Context context) {
        return isOnline(context, false);
    }

    /**
     * Determines if the device has network connectivity. If not and alerts are requested, it
     * alerts the user. Returns false on any error.
     *
     * @param context    The application's context
     * @param showAlerts Whether or not to show alerts
     * @return Whether or not the device has network connectivity
     */
    public static boolean isOnline(Context context, boolean showAlerts) {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // No active network means offline; a network that is still connecting already counts
            // as online.
            status = ((cm.getActiveNetworkInfo() != null)
                    && cm.getActiveNetworkInfo().isConnectedOrConnecting());
            if (!status && showAlerts) {
                postNetworkToast(context);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return status;
    }

    private static void postNetworkToast(Context context) {
        // new Handler() binds to the calling thread's looper; on a thread without one it throws,
        // isOnline logs it and returns false.
        new Handler().post(new ShowNoNetworkToastTask(context));
    }

}

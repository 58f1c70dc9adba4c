// Stand-in for AdMob's MobileAds (com.google.android.gms.ads, named i by the callers): there is
// no ad SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public final class i {
    /**
     * initialize.
     */
    public static void a(Context context, String applicationId) {
    }
}

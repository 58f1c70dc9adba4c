// Stand-in for AdMob's AdRequest and AdRequest.Builder (com.google.android.gms.ads, named d_2 and
// d_2.a_2 by the callers). No request is ever sent, so nothing reads what the builder is given.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class d_2 {
    private d_2() {
    }

    public static final class a_2 {
        /**
         * addNetworkExtrasBundle.
         */
        public a_2 a(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        /**
         * addTestDevice.
         */
        public a_2 b(String deviceId) {
            return this;
        }

        /**
         * build.
         */
        public d_2 a() {
            return new d_2();
        }
    }
}

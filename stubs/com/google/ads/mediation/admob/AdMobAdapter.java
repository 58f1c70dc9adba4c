// Stand-in for AdMob's AdMobAdapter (com.google.ads.mediation.admob.AdMobAdapter): only its class
// is named, as the key of the extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

// Stand-in for the Google Mobile Ads SDK's entry class; only its presence is checked.
package com.google.android.gms.ads;

public final class MobileAds {
    private MobileAds() {
    }
}

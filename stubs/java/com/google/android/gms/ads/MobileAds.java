// Stand-in for the Google Mobile Ads service's MobileAds: no ad service is started.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}

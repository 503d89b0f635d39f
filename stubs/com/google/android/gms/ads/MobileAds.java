/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: it initialises nothing and no ad is
 * ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}

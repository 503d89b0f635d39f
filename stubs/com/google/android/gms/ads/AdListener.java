/*
 * Stand-in for the mobile ads SDK's listener; as no ad is ever served, nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

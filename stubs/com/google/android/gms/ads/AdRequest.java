/*
 * Stand-in for an ad request of the mobile ads SDK; no ad is ever served for it.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

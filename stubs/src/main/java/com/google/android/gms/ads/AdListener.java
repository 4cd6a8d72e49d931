// Stand-in for Google Mobile Ads' AdListener: told about banner ad events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}

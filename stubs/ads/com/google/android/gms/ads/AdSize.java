// Stand-in for the Google Mobile Ads SDK: no ad is ever served here; the banner sizes an AdView can be given.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}

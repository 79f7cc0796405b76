// Stand-in for the Google Mobile Ads SDK: no ad is ever served here; an ad request, which always ends without an ad.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

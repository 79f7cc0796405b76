// Stand-in for the Google Mobile Ads SDK: no ad is ever served here; the response details of a loaded ad; since no ad loads, none is ever made.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {
    }
}

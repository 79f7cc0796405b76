// Stand-in for the Google Mobile Ads SDK: no ad is ever served here; the listener for paid events, which never come.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}

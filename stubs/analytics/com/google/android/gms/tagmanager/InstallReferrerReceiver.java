// Stand-in for com.google.android.gms.tagmanager.InstallReferrerReceiver (Google Tag Manager, play-services-tagmanager, is not served): there is no tag container here to hand the install referrer to, so the referrer broadcast is dropped.
package com.google.android.gms.tagmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

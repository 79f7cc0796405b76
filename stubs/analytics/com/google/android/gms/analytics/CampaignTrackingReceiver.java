// Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver (play-services-analytics 17.0.0 no longer holds it, and play-services-analytics-impl is not served): there is no Analytics service here to hand the install campaign to, so the referrer broadcast is dropped.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

// Stand-in for Google Analytics' CampaignTrackingReceiver (served only as an AAR, and its servers are
// not rebuilt): it writes the install referrer it is given to the log (tag CampaignTrackingReceiver).
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignTrackingReceiver", "install referrer: " + intent.getStringExtra("referrer"));
    }
}

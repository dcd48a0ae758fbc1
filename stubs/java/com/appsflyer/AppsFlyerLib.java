// Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer; served only as an AAR, and its
// servers are not rebuilt). It keeps its settings and writes what it is given to the log (tag AppsFlyerLib).
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String currencyCode;
    private boolean collectIMEI = true;
    private boolean collectAndroidID = true;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application) {
        Log.i(TAG, "start tracking " + application.getPackageName()
                + " (IMEI " + collectIMEI + ", Android ID " + collectAndroidID + ")");
    }

    public void setCollectIMEI(boolean collect) {
        collectIMEI = collect;
        Log.i(TAG, "collect IMEI " + collect);
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidID = collect;
        Log.i(TAG, "collect Android ID " + collect);
    }

    public void sendDeepLinkData(Activity activity) {
        Log.i(TAG, "deep link data of " + activity.getClass().getName() + ": " + activity.getIntent().getData());
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, context.getPackageName() + " event " + eventName + " " + eventValues + " (currency " + currencyCode + ")");
    }
}

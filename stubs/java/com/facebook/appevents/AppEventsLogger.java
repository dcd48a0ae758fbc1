// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents; the Facebook SDK is
// served only as an AAR and its servers are not rebuilt). Each event is written to the log (tag AppEventsLogger).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, packageName + " purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder(packageName + " event " + eventName);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                text.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }
}

/*
 * Writes message to the Android debug log under tag.
 */
package com.ixnevio.sdk.utils;

import android.util.Log;

public class BaseHelper {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}

package com.dordetor.softstarsdk;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application, named in the manifest; the SDK's screens cast getApplication() to it.
 * It chooses between the SDK's live and test hosts and holds the one analytics Tracker of the app.
 */
public class AnalyticsApplication extends Application {
    // This build talks to the live hosts: the SDK's test server, debug hosts and the payment
    // sandbox are all off.
    private static final boolean TEST_SERVER = false;
    private static final boolean DEBUG = false;
    private static final boolean SANDBOX = false;

    private Tracker tracker;

    /** dordetorCoreKit's calls go to the sdk-test / test.sdk-host hosts when this is true. */
    public static boolean isTestServer() {
        return TEST_SERVER;
    }

    /** The screens (payment, orders, news, rewards, password, service) use their test hosts when this is true. */
    public static boolean isDebug() {
        return DEBUG;
    }

    /** IngamePayment asks and verifies on the payment sandbox hosts when this is true. */
    public static boolean isSandbox() {
        return SANDBOX;
    }

    /**
     * The first call makes the tracker, named by the game's id; later calls get the same one.
     */
    public synchronized Tracker getTracker(String gameId) {
        if (tracker == null) {
            tracker = new Tracker(gameId);
        }
        return tracker;
    }
}

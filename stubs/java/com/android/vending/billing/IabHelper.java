// Stand-in for the in-app billing helper (com.android.vending.billing.IabHelper; Google Play's
// billing service is not part of this build). There is no store here: setup succeeds, the store
// holds no purchase, and a purchase flow ends as cancelled by the user (-1005).
// Only test code may change that, through the static lists heldPurchases (the purchases the store
// holds for the user) and listings (the store's product listings, with prices): a purchase flow for
// a held product answers success with that purchase, a query answers the held purchases, and
// consuming a purchase takes it out of heldPurchases.
// The callers use short names and full names; each short one hands on to its full one:
// a() = enableDebugLogging(), a(listener) = startSetup / queryInventoryAsync,
// a(purchase, listener) = consumeAsync, a(activity, sku, listener, extraData) = launchPurchaseFlow,
// a(requestCode, resultCode, data) = handleActivityResult, b() = dispose(), d() = flagEndAsync();
// listeners: a(...) = onIabSetupFinished / onQueryInventoryFinished / onConsumeFinished / onIabPurchaseFinished.
// Answers come on the main thread.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IabHelper {
    /** The purchases the store holds for the user; empty: nothing is paid. Only tests add to it. */
    public static final List<Purchase> heldPurchases = Collections.synchronizedList(new ArrayList<Purchase>());
    /** The store's product listings (prices); a query's inventory carries those of the held purchases. */
    public static final List<SkuDetails> listings = Collections.synchronizedList(new ArrayList<SkuDetails>());

    static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String TAG = "IabHelper";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean disposed;
    private String asyncOperation;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        default void onIabSetupFinished(IabResult result) { a(result); }
        default void a(IabResult result) { onIabSetupFinished(result); }
    }

    public interface QueryInventoryFinishedListener {
        default void onQueryInventoryFinished(IabResult result, Inventory inventory) { a(result, inventory); }
        default void a(IabResult result, Inventory inventory) { onQueryInventoryFinished(result, inventory); }
    }

    public interface OnConsumeFinishedListener {
        default void onConsumeFinished(Purchase purchase, IabResult result) { a(purchase, result); }
        default void a(Purchase purchase, IabResult result) { onConsumeFinished(purchase, result); }
    }

    public interface OnIabPurchaseFinishedListener {
        default void onIabPurchaseFinished(IabResult result, Purchase purchase) { a(result, purchase); }
        default void a(IabResult result, Purchase purchase) { onIabPurchaseFinished(result, purchase); }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging() {
        debugLog = true;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("Starting in-app billing setup.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        flagStartAsync("queryInventory");
        final Inventory inventory = new Inventory();
        synchronized (heldPurchases) {
            for (Purchase purchase : heldPurchases) {
                inventory.mPurchaseMap.put(purchase.mSku, purchase);
            }
        }
        synchronized (listings) {
            for (SkuDetails details : listings) {
                if (inventory.mPurchaseMap.containsKey(details.mSku)) {
                    inventory.mSkuMap.put(details.mSku, details);
                }
            }
        }
        log("Inventory: purchases " + inventory.mPurchaseMap.keySet());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!disposed) {
                    listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        final IabResult result = heldPurchases.remove(purchase)
                ? new IabResult(0, "Successful consume of sku " + purchase.mSku)
                : new IabResult(8, "Item not owned: " + purchase.mSku);
        log("Consume: " + result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!disposed) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** Starts buying sku. With no store screen to show, the flow ends at once through
     *  handleActivityResult: paid if the store holds a purchase of sku, else cancelled by the user. */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        flagStartAsync("launchPurchaseFlow");
        log("Launching purchase flow for " + sku);
        purchaseListener = listener;
        final Purchase purchase = heldPurchase(sku);
        final Intent data = new Intent();
        data.putExtra("sku", sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(PURCHASE_REQUEST_CODE, purchase != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        });
    }

    /** Ends a purchase flow with the store screen's result; false if the result is not a purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        Purchase purchase = resultCode == Activity.RESULT_OK && data != null ? heldPurchase(data.getStringExtra("sku")) : null;
        IabResult result = purchase != null ? new IabResult(0, "Success") : new IabResult(-1005, "User canceled.");
        log("Purchase finished: " + result + ", " + purchase);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void dispose() {
        log("Disposing.");
        disposed = true;
        purchaseListener = null;
    }

    public void flagEndAsync() {
        asyncOperation = null;
    }

    /** enableDebugLogging() */
    public void a() {
        enableDebugLogging();
    }

    /** startSetup(listener) */
    public void a(OnIabSetupFinishedListener listener) {
        startSetup(listener);
    }

    /** queryInventoryAsync(listener) */
    public void a(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(listener);
    }

    /** consumeAsync(purchase, listener) */
    public void a(Purchase purchase, OnConsumeFinishedListener listener) {
        consumeAsync(purchase, listener);
    }

    /** launchPurchaseFlow(activity, sku, listener, extraData) */
    public void a(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, listener, extraData);
    }

    /** handleActivityResult(requestCode, resultCode, data) */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return handleActivityResult(requestCode, resultCode, data);
    }

    /** dispose() */
    public void b() {
        dispose();
    }

    /** flagEndAsync() */
    public void d() {
        flagEndAsync();
    }

    private void flagStartAsync(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start " + operation + " while " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private static Purchase heldPurchase(String sku) {
        synchronized (heldPurchases) {
            for (Purchase purchase : heldPurchases) {
                if (purchase.mSku.equals(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}

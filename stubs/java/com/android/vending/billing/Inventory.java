// Stand-in for the in-app billing helper's Inventory (com.android.vending.billing; Google Play's
// billing service is not part of this build): the purchases the store holds for the user and the
// listings of those products. Short names: a(sku) = getSkuDetails(sku), b(sku) = getPurchase(sku).
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    public final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** getSkuDetails(sku) */
    public SkuDetails a(String sku) {
        return getSkuDetails(sku);
    }

    /** getPurchase(sku) */
    public Purchase b(String sku) {
        return getPurchase(sku);
    }
}

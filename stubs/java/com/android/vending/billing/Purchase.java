// Stand-in for the in-app billing helper's Purchase (com.android.vending.billing; Google Play's
// billing service is not part of this build). The callers read both the short field names and the
// full ones; each pair holds the same value: a = mItemType, b = mOrderId, c = mPackageName,
// d = mSku, h = mToken.
package com.android.vending.billing;

public class Purchase {
    public final String mItemType;
    public final String mOrderId;
    public final String mPackageName;
    public final String mSku;
    public final String mToken;

    public final String a;
    public final String b;
    public final String c;
    public final String d;
    public final String h;

    public Purchase(String itemType, String sku, String orderId, String packageName, String token) {
        this.mItemType = itemType;
        this.mSku = sku;
        this.mOrderId = orderId;
        this.mPackageName = packageName;
        this.mToken = token;
        this.a = itemType;
        this.b = orderId;
        this.c = packageName;
        this.d = sku;
        this.h = token;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + " " + mSku + ", order " + mOrderId + ", package " + mPackageName + ")";
    }
}

// Stand-in for the in-app billing helper's SkuDetails (com.android.vending.billing; Google Play's
// billing service is not part of this build): the store's listing of a product. The callers read
// both the short field names and the full ones: d = mPrice (the shown price, e.g. "NT$30"),
// h = mPriceCurrencyCode (e.g. "TWD").
package com.android.vending.billing;

public class SkuDetails {
    public final String mSku;
    public final String mPrice;
    public final String mPriceCurrencyCode;

    public final String d;
    public final String h;

    public SkuDetails(String sku, String price, String priceCurrencyCode) {
        this.mSku = sku;
        this.mPrice = price;
        this.mPriceCurrencyCode = priceCurrencyCode;
        this.d = price;
        this.h = priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mSku + " " + mPrice + " " + mPriceCurrencyCode + ")";
    }
}

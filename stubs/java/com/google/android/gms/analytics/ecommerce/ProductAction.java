// Stand-in for Google Analytics' ecommerce ProductAction (served only as an AAR): what was done with
// the products of a hit (e.g. a purchase) and its transaction.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public ProductAction(String action) {
        values.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        values.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        values.put("&ta", affiliation);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        values.put("&tr", Double.toString(revenue));
        return this;
    }

    /** The action's values by their Measurement Protocol names. */
    public Map<String, String> values() {
        return values;
    }
}

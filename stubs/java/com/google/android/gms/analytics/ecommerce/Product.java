// Stand-in for Google Analytics' ecommerce Product (served only as an AAR): a product of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public Product setId(String id) {
        values.put("id", id);
        return this;
    }

    public Product setName(String name) {
        values.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        values.put("ca", category);
        return this;
    }

    public Product setBrand(String brand) {
        values.put("br", brand);
        return this;
    }

    public Product setVariant(String variant) {
        values.put("va", variant);
        return this;
    }

    public Product setPrice(double price) {
        values.put("pr", Double.toString(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        values.put("qt", Integer.toString(quantity));
        return this;
    }

    /** The product's values by their Measurement Protocol suffix (id, nm, ca, ...). */
    public Map<String, String> values() {
        return values;
    }
}

// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics; served only as an AAR):
// each builder makes the map of one hit, in Measurement Protocol parameter names.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In Google Analytics both builders extend HitBuilder and share its setters, such as custom
 * dimensions, impressions and promotions. These builders stand alone and have only the setters
 * shown here.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();
        private int products;

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            products++;
            for (Map.Entry<String, String> e : product.values().entrySet()) {
                hit.put("&pr" + products + e.getKey(), e.getValue());
            }
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            hit.putAll(action.values());
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(hit);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(hit);
        }
    }
}

// Stand-in for the AppsFlyer SDK's AFInAppEventType (com.appsflyer; served only as an AAR): event names.
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}

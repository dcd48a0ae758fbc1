/*
 * Runs one in-app purchase as a transparent Activity. onCreate posts a signed order request to a
 * payment server; for pay tag "G" the reply supplies the product id, order id, user id and billing
 * key, which set up IabHelper and launch the Google purchase flow. purchaseListener routes the
 * flow's outcome, and a completed purchase goes to showOrder. showOrder posts it to a verify
 * endpoint with a second signature and broadcasts the server's raw reply to the app's own package.
 * On auth 1 it hands queryInventoryListener to the helper, which passes the purchase on with
 * consumeListener and logs revenue to Facebook, Google Analytics and AppsFlyer. The fields set by
 * the first reply are shared state that later steps read, so the order request must finish before
 * billing starts, and every message dialog closes the activity when confirmed.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogActionListener so each message dialog it opens reports confirmation back
 * through onConfirm, which closes the activity.
 */
public class IngamePayment extends Activity implements MessageDialog.DialogActionListener {
    private int loadingMessageId;
    private int loadingLayoutId;
    /**
     * Order id from the order reply; it is part of both the sign and the query string of the
     * verify request.
     */
    String orderId;
    String purchaseToken;
    private String serverId;
    private int progressBarId;
    private int loadingTitleId;
    private String characterName;
    MessageDialog dialog;
    private TextView loadingTitle;
    private String gameId;
    private String url;
    /**
     * Product to buy, set from the reply's FacPayID and compared against the purchases that the
     * helper returns.
     */
    String productId;
    private Tracker tracker;
    String facPayId;
    private ProgressBar progressBar;
    private int layoutId;
    private String token;
    private AppEventsLogger appEventsLogger;

    /**
     * Holds the reply's auth value as a string; it is parsed with Integer.valueOf, so a
     * non-numeric value throws inside the try and finishes the activity.
     */
    String authCode = "";
    /**
     * Defaults to "G", but onCreate overwrites it from the PayTag extra; after a successful order
     * reply only "G" and "A" get any handling.
     */
    String payTag = "G";
    private String itemId;
    /**
     * Starts as the stored login uid and is replaced by the Uid in the order reply, so the verify
     * request signs with the server's value.
     */
    String uid;
    /**
     * Read once when the activity is constructed; it picks the test or the live host for both
     * endpoints.
     */
    private boolean sandbox = AnalyticsApplication.isSandbox();
    private TextView loadingMessage;
    LinearLayout loadingLayout;
    IabHelper iabHelper;
    /**
     * Runs after the verify reply carries auth 1. If the inventory still holds a purchase for
     * productId, it hands that purchase to the helper with consumeListener and reports revenue;
     * with no such purchase nothing is reported.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public final void a(IabResult iabResult, Inventory inventory) {
            if (iabResult.b()) {
                new StringBuilder("Failed to query inventory: ").append(iabResult);
                return;
            }
            Purchase purchase = inventory.b(IngamePayment.this.productId);
            if (purchase != null) {
                IngamePayment.this.iabHelper.a(inventory.b(IngamePayment.this.productId), IngamePayment.this.consumeListener);
                double price = 0.0d;
                String str = inventory.a(IngamePayment.this.productId).d;
                String str2 = inventory.a(IngamePayment.this.productId).h;
                // The price string is expected as "<prefix>$<amount>"
                String[] split = str.split("\\$");
                // Example: "NT$1,490" splits into ["NT", "1,490"], the comma is removed and price
                // becomes 1490.0. A string with no '$' gives one element, so price stays 0.
                if (split.length > 1) {
                    split[1] = split[1].replace(",", "");
                    price = Double.parseDouble(split[1]);
                }
                IngamePayment.this.appEventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(str2));
                // Sends a Google Analytics ecommerce purchase that uses gameId as both product id
                // and transaction id. The tracker's currency is then forced to TWD, the same code
                // given to AppsFlyer, whatever currency code Facebook received.
                HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder().addProduct(new Product().setId(IngamePayment.this.gameId).setName(IngamePayment.this.productId).setCategory(IngamePayment.this.productId).setBrand("ExampleBrand").setVariant("Normal").setPrice(price).setQuantity(1)).setProductAction(new ProductAction("purchase").setTransactionId(IngamePayment.this.gameId).setTransactionAffiliation("Google Store - Online").setTransactionRevenue(price));
                IngamePayment.this.tracker = ((AnalyticsApplication) IngamePayment.this.getApplication()).getTracker(IngamePayment.this.gameId);
                IngamePayment.this.tracker.setScreenName("SDKPurchase success");
                IngamePayment.this.tracker.set("&cu", "TWD");
                IngamePayment.this.tracker.send(screenViewBuilder.build());
                AppsFlyerLib.getInstance().setCurrencyCode("TWD");
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("af_revenue", (float) price);
                hashMap.put("af_content_type", purchase.a);
                hashMap.put("af_content_id", IngamePayment.this.gameId);
                hashMap.put("af_currency", "TWD");
                // The same map is sent twice: once under the standard purchase event name and once
                // with the product id as the event name.
                AppsFlyerLib.getInstance().trackEvent(IngamePayment.this, "af_purchase", hashMap);
                AppsFlyerLib.getInstance().trackEvent(IngamePayment.this, IngamePayment.this.productId, hashMap);
            }
        }
    };
    /**
     * Used when the purchase flow returns code 7 without a purchase object. A purchase found for
     * productId goes to server verification in showOrder; otherwise the activity just finishes.
     */
    IabHelper.QueryInventoryFinishedListener queryFallbackListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public final void a(IabResult iabResult, Inventory inventory) {
            new StringBuilder("Query inventory result : ").append(iabResult);
            if (iabResult.b()) {
                new StringBuilder("Failed to query inventory1: ").append(iabResult);
                return;
            }
            Purchase purchase = inventory.b(IngamePayment.this.productId);
            if (purchase != null) {
                IngamePayment.showOrder(IngamePayment.this, purchase);
            } else {
                IngamePayment.this.finish();
            }
        }
    };
    /**
     * Returns early once onDestroy has cleared iabHelper, so callbacks that arrive after teardown
     * do nothing. A result whose a() is false finishes the activity; otherwise nothing happens
     * here.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public final void a(Purchase purchase, IabResult iabResult) {
            if (IngamePayment.this.iabHelper == null) {
                return;
            }
            if (!iabResult.a()) {
                new StringBuilder("Error while consuming: ").append(iabResult);
                IngamePayment.this.finish();
            }
        }
    };
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public final void a(IabResult iabResult, Purchase purchase) {
            // The loading overlay is hidden first, whichever branch follows.
            if (IngamePayment.this.loadingLayout != null) {
                IngamePayment.this.loadingLayout.setVisibility(4);
            }
            if (iabResult.b()) {
                new StringBuilder("Error purchasing: ").append(iabResult);
                new StringBuilder("result.getResponse() : ").append(iabResult.a);
                // Codes are handled by value. Code 6 shows a message and waits for confirmation,
                // and 7 tries to recover an earlier purchase. Code -1005 broadcasts a fixed result
                // with auth 0 and finishes, and any other code finishes without a message.
                if (iabResult.a == 6) {
                    IngamePayment.showMessage(IngamePayment.this, "遊戲儲值", "Google儲值出現錯誤，請洽客服");
                    return;
                }
                if (iabResult.a != 7) {
                    if (iabResult.a == -1005) {
                        Intent intent = new Intent();
                        intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
                        intent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                        intent.setPackage(IngamePayment.this.getPackageName());
                        IngamePayment.this.sendBroadcast(intent);
                        IngamePayment.this.finish();
                        return;
                    }
                    IngamePayment.this.finish();
                    return;
                } else if (purchase != null) {
                    new StringBuilder("item is already owned : ").append(purchase.d);
                    if (purchase.d.equals(IngamePayment.this.productId)) {
                        IngamePayment.this.iabHelper.a(purchase, IngamePayment.this.consumeListener);
                        return;
                    }
                    return;
                } else {
                    IngamePayment.this.iabHelper.a(IngamePayment.this.queryFallbackListener);
                    return;
                }
            }
            // On success the purchase goes to server verification first; consumption waits for the
            // verify reply to carry auth 1.
            if (purchase != null) {
                IngamePayment.showOrder(IngamePayment.this, purchase);
            }
        }
    };

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the default charset, or an empty
     * string if any exception occurs.
     */
    private static final String md5(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("md5");
            instance.update(str.getBytes());
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte is widened to int and cast back, and %02X on a Byte prints it unsigned, so
            // -1 becomes "FF" and 10 becomes "0A". The 16 digest bytes give 32 characters, which
            // are then lowercased.
            for (int i : digest) {
                sb.append(String.format("%02X", Byte.valueOf((byte) i)));
            }
            return sb.toString().toLowerCase();
        } catch (Exception unused) {
            return "";
        }
    }

    // Sends the finished Google purchase to the server for verification
    static void showOrder(final IngamePayment ingamePayment, Purchase purchase) {
        // Needs onCreate's order reply to have set uid, gameId and orderId, because all three go
        // into both the sign and the query string.
        ingamePayment.loadingLayout.setVisibility(0);
        ingamePayment.loadingTitle.setText("訂單處理中");
        String str = purchase.c;
        String str2 = purchase.b;
        String str3 = purchase.h;
        String str4 = purchase.d;
        // Desc carries the purchase's c, b, h and d fields under the server's key names. A
        // JSONException is only printed, and any keys already added remain.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("PackageName", str);
            jSONObject.put("FacOid", str2);
            jSONObject.put("FacToken", str3);
            jSONObject.put("FacPayID", str4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String valueOf = String.valueOf(System.currentTimeMillis() / 1000);
        // Unlike onCreate's sign, this one ends with orderId instead of payTag. Example: uid "u1",
        // gameId "g1", timecall "1000" and orderId "o9" hash "u1" + fixed string + "g1" + "1000" +
        // "o9".
        String md5 = md5(ingamePayment.uid + "YOUR_SIGN_SECRET" + ingamePayment.gameId + valueOf + ingamePayment.orderId);
        String str5 = "?Uid=" + ingamePayment.uid + "&GameID=" + ingamePayment.gameId + "&OrderID=" + ingamePayment.orderId + "&PaySite=Mobile&timecall=" + valueOf + "&ServerID=" + ingamePayment.serverId;
        // Every field travels in the URL query and the POST has no body; Desc is appended as the
        // built JSON text.
        String str6 = str5 + "&sign=" + md5 + "&Desc=" + jSONObject.toString();
        ingamePayment.url = ingamePayment.sandbox ? "https://mpay-ts.payment.example/pay/google/verify/" : "https://mpay.payment.example/pay/google/verify/";
        ((Builders.Any.B) Ion.with(ingamePayment).load("POST", ingamePayment.url + str6)).asString().setCallback(new FutureCallback<String>() {
            @Override
            public final void onCompleted(Exception exc, String str7) {
                // The raw reply is broadcast before any parsing, so receivers in this package get
                // it even when it is not valid JSON. exc is never checked; a reply that fails to
                // parse, or a non-numeric auth, shows the fallback message.
                String str8 = str7;
                if (ingamePayment.loadingLayout != null) {
                    ingamePayment.loadingLayout.setVisibility(4);
                }
                Intent intent = new Intent();
                intent.putExtra("RESULT", str8);
                intent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                intent.setPackage(ingamePayment.getPackageName());
                ingamePayment.sendBroadcast(intent);
                try {
                    JSONObject jSONObject3 = new JSONObject(str8);
                    String string = jSONObject3.getString("auth");
                    // Only auth 1 hands the helper queryInventoryListener, which consumes the item
                    // and logs revenue. Auth 0 just shows desc, and any other value shows nothing
                    // and leaves the activity open.
                    if (Integer.valueOf(string).intValue() == 1) {
                        ingamePayment.iabHelper.a(ingamePayment.queryInventoryListener);
                        String string2 = jSONObject3.getString("desc");
                        IngamePayment.showMessage(ingamePayment, "遊戲儲值", string2);
                    } else if (Integer.valueOf(string).intValue() == 0) {
                        String string3 = jSONObject3.getString("desc");
                        IngamePayment.showMessage(ingamePayment, "遊戲儲值", string3);
                    }
                } catch (Exception e2) {
                    IngamePayment.showMessage(ingamePayment, "購買", "連線失敗，請洽客服");
                }
            }
        });
    }

    static void showMessage(IngamePayment ingamePayment, String str, String str2) {
        // Replaces any earlier dialog reference and routes this dialog's confirmation to
        // onConfirm.
        ingamePayment.dialog = new MessageDialog(ingamePayment, str, str2);
        ingamePayment.dialog.confirmListener = ingamePayment;
        ingamePayment.dialog.show();
    }

    @Override
    public final void onConfirm() {
        // Each message dialog's confirmation lands here, so confirming any message closes the
        // payment screen.
        this.dialog.dismiss();
        finish();
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // Before the order reply creates the helper, results are dropped and are not even passed
        // to super.
        if (this.iabHelper == null) {
            return;
        }
        // When iabHelper.a returns true, the result counts as taken by the helper and super is
        // skipped.
        if (this.iabHelper.a(i, i2, intent)) {
            return;
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // No title and a fullscreen window, plus the transparent background set below, so only the
        // loading layout is drawn.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        getWindow().getDecorView().setSystemUiVisibility(5894);
        // The launching intent must carry extras; without them the getString calls fail before any
        // request is sent.
        Bundle extras = getIntent().getExtras();
        this.payTag = extras.getString("PayTag");
        this.gameId = extras.getString("GAME_ID");
        SharedPreferences sharedPreferences = getSharedPreferences("Preference", 0);
        int i = sharedPreferences.getInt("LoginType", 0);
        // LoginType picks the stored keys: 4 reads Uid, 7 reads Uid_7, and any other value,
        // including the default 0, reads Uid_0. The token below follows the same mapping.
        this.uid = i == 4 ? sharedPreferences.getString("Uid", "") : sharedPreferences.getString(i == 7 ? "Uid_7" : "Uid_0", "");
        SharedPreferences sharedPreferences2 = getSharedPreferences("Preference", 0);
        int i2 = sharedPreferences2.getInt("LoginType", 0);
        this.token = sharedPreferences2.getString(i2 == 4 ? "Token" : i2 == 7 ? "Token_7" : "Token_0", "");
        this.serverId = extras.getString("server_id");
        this.characterName = extras.getString("chaname");
        this.appEventsLogger = AppEventsLogger.newLogger(this);
        this.itemId = extras.getString("item_id");
        // Layout and view ids are looked up by name at runtime, so the app must ship an sdk_custom
        // layout with views named progressBar, loadingTitle, loadingMessage and loadinglayout.
        this.layoutId = getResources().getIdentifier("sdk_custom", "layout", getPackageName());
        this.progressBarId = getResources().getIdentifier("progressBar", "id", getPackageName());
        this.loadingTitleId = getResources().getIdentifier("loadingTitle", "id", getPackageName());
        this.loadingMessageId = getResources().getIdentifier("loadingMessage", "id", getPackageName());
        this.loadingLayoutId = getResources().getIdentifier("loadinglayout", "id", getPackageName());
        setContentView(this.layoutId);
        this.loadingLayout = (LinearLayout) findViewById(this.loadingLayoutId);
        this.progressBar = (ProgressBar) findViewById(this.progressBarId);
        this.loadingTitle = (TextView) findViewById(this.loadingTitleId);
        this.loadingMessage = (TextView) findViewById(this.loadingMessageId);
        this.progressBar.setVisibility(0);
        this.loadingTitle.setText("建立訂單中");
        this.loadingLayout.setVisibility(0);
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Order request sign, for example: uid "u1", gameId "g1", timecall "1000" and payTag "G"
        // hash "u1" + fixed string + "g1" + "1000" + "G". The same timecall and pay tag are also
        // sent as body parameters.
        String valueOf = String.valueOf(System.currentTimeMillis() / 1000);
        String md5 = md5(this.uid + "YOUR_SIGN_SECRET" + this.gameId + valueOf + this.payTag);
        this.url = this.sandbox ? "https://mpay-ts.payment.example/mobile_main/api_askpay/" : "https://mpay.payment.example/mobile_main/api_askpay/";
        new StringBuilder("url = ").append(this.url);
        ((Builders.Any.U) ((Builders.Any.U) ((Builders.Any.U) ((Builders.Any.U) ((Builders.Any.U) ((Builders.Any.B) Ion.with(this).load("POST", this.url)).setBodyParameter("Uid", this.uid).setBodyParameter("ChannelID", this.payTag).setBodyParameter("GameID", this.gameId).setBodyParameter("timecall", valueOf)).setBodyParameter("ServerID", this.serverId)).setBodyParameter("sign", md5)).setBodyParameter("chaname", this.characterName)).setBodyParameter("CardPayID", this.itemId)).asString().setCallback(new FutureCallback<String>() {
            @Override
            public final void onCompleted(Exception exc, String str) {
                // Reply handling: auth 1 with tag G starts Google billing, auth 1 with tag A
                // broadcasts the reply and shows desc, and auth 0 shows desc. Any JSON or number
                // error finishes the activity.
                String str2 = str;
                try {
                    JSONObject jSONObject = new JSONObject(str2);
                    IngamePayment.this.authCode = jSONObject.getString("auth");
                    if (Integer.valueOf(IngamePayment.this.authCode).intValue() == 1) {
                        if (IngamePayment.this.payTag.equals("G")) {
                            // For G, desc is an object rather than text. Its FacPayID becomes
                            // productId, and its Uid overwrites uid for the later verify request.
                            JSONObject jSONObject2 = jSONObject.getJSONObject("desc");
                            IngamePayment.this.facPayId = jSONObject2.getString("FacPayID");
                            IngamePayment.this.productId = IngamePayment.this.facPayId;
                            IngamePayment.this.orderId = jSONObject2.getString("OrderID");
                            IngamePayment.this.uid = jSONObject2.getString("Uid");
                            IngamePayment.this.purchaseToken = jSONObject2.getString("GoogleKey");
                            new StringBuilder("Key=").append(jSONObject2.getString("GoogleKey"));
                            new StringBuilder("PID=").append(jSONObject2.getString("FacPayID"));
                            // The helper is built from the reply's GoogleKey, so it exists only
                            // after this reply arrives; onActivityResult and onDestroy check for
                            // its absence.
                            IngamePayment.this.iabHelper = new IabHelper(IngamePayment.this, jSONObject2.getString("GoogleKey"));
                            IngamePayment.this.iabHelper.a();
                            IngamePayment.this.iabHelper.a(new IabHelper.OnIabSetupFinishedListener() {
                                @Override
                                public final void a(IabResult iabResult) {
                                    // If setup fails, the loading overlay stays visible and
                                    // nothing further happens.
                                    if (!iabResult.a()) {
                                        new StringBuilder("In-app Billing setup failed: ").append(iabResult);
                                        return;
                                    }
                                    new StringBuilder("Order PID=").append(IngamePayment.this.facPayId).append(",OrderID=").append(IngamePayment.this.orderId);
                                    String packageName = IngamePayment.this.getPackageName();
                                    String valueOf2 = String.valueOf(System.currentTimeMillis() / 1000);
                                    JSONObject jSONObject3 = new JSONObject();
                                    try {
                                        jSONObject3.put("orderId", IngamePayment.this.orderId);
                                        jSONObject3.put("packageName", packageName);
                                        jSONObject3.put("productId", IngamePayment.this.productId);
                                        jSONObject3.put("purchaseTime", valueOf2);
                                        jSONObject3.put("purchaseState", "0");
                                        jSONObject3.put("developerPayload", IngamePayment.this.productId);
                                        jSONObject3.put("purchaseToken", IngamePayment.this.purchaseToken);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    jSONObject3.toString().substring(1, jSONObject3.toString().length() - 1);
                                    if (IngamePayment.this.loadingLayout != null) {
                                        IngamePayment.this.loadingLayout.setVisibility(4);
                                    }
                                    if (IngamePayment.this.iabHelper != null) {
                                        IngamePayment.this.iabHelper.d();
                                    }
                                    // facPayId is passed both as the item id and as the last
                                    // argument, and purchaseListener receives the outcome.
                                    IngamePayment.this.iabHelper.a(IngamePayment.this, IngamePayment.this.facPayId, IngamePayment.this.purchaseListener, IngamePayment.this.facPayId);
                                }
                            });
                        } else if (IngamePayment.this.payTag.equals("A")) {
                            // For A, the raw reply goes to receivers in this package before desc
                            // is shown.
                            Intent intent = new Intent();
                            intent.putExtra("RESULT", str2);
                            intent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                            intent.setPackage(IngamePayment.this.getPackageName());
                            IngamePayment.this.sendBroadcast(intent);
                            String string = jSONObject.getString("desc");
                            IngamePayment.showMessage(IngamePayment.this, "遊戲儲值", string);
                        }
                    } else if (Integer.valueOf(IngamePayment.this.authCode).intValue() == 0) {
                        String string2 = jSONObject.getString("desc");
                        IngamePayment.showMessage(IngamePayment.this, "遊戲儲值", string2);
                    }
                } catch (Exception e2) {
                    IngamePayment.this.finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An IllegalArgumentException from iabHelper.b() is caught and dropped. iabHelper is then
        // nulled, so consumeListener's check ignores any later callbacks.
        if (this.iabHelper != null) {
            try {
                this.iabHelper.b();
            } catch (IllegalArgumentException e) {
                e.getMessage();
            }
        }
        this.iabHelper = null;
        if (this.tracker != null) {
            this.tracker.setScreenName(null);
        }
        // The overlay is hidden and its reference cleared; purchaseListener and showOrder's reply
        // callback both check loadingLayout for null before touching it.
        if (this.loadingLayout != null) {
            this.loadingLayout.setVisibility(4);
            this.loadingLayout = null;
        }
    }
}

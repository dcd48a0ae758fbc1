/*
 * Runs purchases through the web cashier (dordetorPayment), the in-game purchase screen
 * (IngamePayment) and the CheckPurchase service. The store is faked through IabHelper's static
 * heldPurchases and listings: hold fills them, and unpaid empties both after each test. askPay
 * posts the order request the cashier page would make. showResult calls the JS bridge that the
 * page registers as objResult, passing the result as Base64. Outcomes are checked as pay_result or
 * check_purchase Unity messages, as MessageDialogs, and as rows of the order list.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Kit.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.ixnevio.gamecenter.Harness;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkPaymentTest {
    /**
     * This is the result the bridge reports once a held purchase is verified.
     */
    private static final String PAID = "{\"auth\":\"1\",\"desc\":\"儲值成功，獲得 300 點\"}";
    /**
     * This is the result reported when billing finds no purchase to verify.
     */
    private static final String CANCELLED = "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}";

    /**
     * The fake store lists are static, so they are emptied after each test and a held purchase
     * cannot leak into the next one.
     */
    @After
    public void unpaid() {
        IabHelper.heldPurchases.clear();
        IabHelper.listings.clear();
    }

    /**
     * For example, hold("Google_300") adds an inapp purchase with token "token-Google_300" and a
     * listing priced NT$300, whatever the sku.
     */
    private static void hold(String sku) {
        IabHelper.heldPurchases.add(new Purchase("inapp", sku, "GPA.0001", "com.ixnevio.gamecenter", "token-" + sku));
        IabHelper.listings.add(new SkuDetails(sku, "NT$300", "TWD"));
    }

    /**
     * This builds the row's view from the list adapter and reads one TextView in it by resource
     * name.
     */
    private static String orderRowText(OrderRecords records, int row, String id) {
        ListView list = (ListView) Kit.view(records, "orderList");
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(records.getResources().getIdentifier(id, "id", records.getPackageName())))
                .getText().toString();
    }

    /** What the cashier's page does before it calls the bridge: it makes the order (askpay). */
    private static String askPay(String uid, String item) throws Exception {
        // This posts a fixed form (channel G, game 1001, server 1, timecall 1, sign s) for the
        // given uid and item, and returns the reply body.
        HttpURLConnection post = (HttpURLConnection) new URL("https://pay.example/mobile_main/api_askpay/").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(("Uid=" + uid + "&ChannelID=G&GameID=1001&timecall=1&sign=s&ServerID=1"
                + "&CardPayID=" + item).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The web cashier's page and its JS result: G goes to billing (unpaid: cancelled; held: verified), A reports, 0 shows. */
    @Test
    public void webCashierResults() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        String uid = Kit.quickLogin(kit)[0];
        kit.setServerID("1");
        kit.setChaname("hero");
        kit.sdk_buy();
        Intent intent = Harness.awaitStarted();
        dordetorPayment pay = open(dordetorPayment.class, intent);
        WebView web = (WebView) Kit.view(pay, "webView");
        // The page URL carries the uid, game, channel, server and character name, followed by
        // further parameters.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(
                "https://pay.example/mobile_main/index/?Uid=" + uid + "&GameID=1001&ChannelID=G&ServerID=1&chaname=hero&"));
        // Nothing is held yet, so billing cancels, and the page reports CANCELLED and finishes.
        showResult(web, askPay(uid, "Google_300"));
        assertEquals(CANCELLED, Harness.awaitUnity("pay_result"));
        assertTrue(pay.isFinishing());

        UnityPlayer.messages.clear();
        hold("Google_300");
        pay = open(dordetorPayment.class, intent);
        Dialog before = ShadowDialog.getLatestDialog();
        showResult((WebView) Kit.view(pay, "webView"), askPay(uid, "Google_300"));
        assertEquals(PAID, Harness.awaitUnity("pay_result"));
        assertEquals("儲值成功，獲得 300 點", Kit.message(Kit.awaitMessage(before)));
        // A verified purchase is consumed, which removes it from heldPurchases.
        Harness.waitFor("the purchase consumed", IabHelper.heldPurchases::isEmpty);

        UnityPlayer.messages.clear();
        // With PayTag A, the result goes to Unity as it is and shows in a dialog; the page
        // finishes only after negativeok is pressed.
        pay = open(dordetorPayment.class, new Intent(intent).putExtra("PayTag", "A"));
        before = ShadowDialog.getLatestDialog();
        String answer = "{\"auth\":\"1\",\"desc\":\"訂單 OD2 已建立\"}";
        showResult((WebView) Kit.view(pay, "webView"), answer);
        assertEquals(answer, Harness.awaitUnity("pay_result"));
        Dialog dialog = Kit.awaitMessage(before);
        assertEquals("訂單 OD2 已建立", Kit.message(dialog));
        dialog.findViewById(pay.getResources().getIdentifier("negativeok", "id", pay.getPackageName())).performClick();
        assertTrue(pay.isFinishing());

        UnityPlayer.messages.clear();
        pay = open(dordetorPayment.class, intent);
        before = ShadowDialog.getLatestDialog();
        showResult((WebView) Kit.view(pay, "webView"), "{\"auth\":\"0\",\"desc\":\"餘額不足\"}");
        assertEquals("餘額不足", Kit.message(Kit.awaitMessage(before)));
        // A refused result on the default tag is only shown, and nothing is sent to Unity.
        assertNull(Harness.unity("pay_result"));
    }

    /**
     * The JSON is encoded as UTF-8 and then as Base64 with NO_WRAP, the form the bridge's
     * showResult receives.
     */
    private static void showResult(WebView web, String json) {
        ((dordetorPayment.JsResultBridge) shadowOf(web).getJavascriptInterface("objResult"))
                .showResult(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /** In-game purchase: unpaid is cancelled; a held purchase is verified, consumed and listed; A reports. */
    @Test
    public void ingamePurchaseAndOrders() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        Kit.quickLogin(kit);
        kit.setServerID("1");
        kit.sdk_buy("Google_300");
        IngamePayment pay = open(IngamePayment.class);
        // Nothing is held, so the in-game purchase reports CANCELLED and finishes.
        assertEquals(CANCELLED, Harness.awaitUnity("pay_result"));
        assertTrue(pay.isFinishing());

        UnityPlayer.messages.clear();
        hold("Google_300");
        kit.sdk_buy("Google_300");
        Dialog before = ShadowDialog.getLatestDialog();
        pay = open(IngamePayment.class);
        assertEquals(PAID, Harness.awaitUnity("pay_result"));
        assertEquals("儲值成功，獲得 300 點", Kit.message(Kit.awaitMessage(before)));
        Harness.waitFor("the purchase consumed", IabHelper.heldPurchases::isEmpty);

        kit.sdk_order();
        OrderRecords records = open(OrderRecords.class);
        Harness.waitFor("the order list", () -> ((ListView) Kit.view(records, "orderList")).getAdapter() != null);
        // The newest order is the last row; it shows amount 300, server S1 and a number starting
        // with OD.
        int last = ((ListView) Kit.view(records, "orderList")).getAdapter().getCount() - 1;
        assertEquals("300", orderRowText(records, last, "orderAmount"));
        assertEquals("S1 晨曦", orderRowText(records, last, "orderServername"));
        assertTrue(orderRowText(records, last, "orderNumber").startsWith("OD"));

        UnityPlayer.messages.clear();
        kit.sdk_buy("Card_100");
        before = ShadowDialog.getLatestDialog();
        // With PayTag A, a Card_100 purchase creates an order, and its number appears in both the
        // result and the dialog.
        open(IngamePayment.class, new Intent(Harness.awaitStarted()).putExtra("PayTag", "A"));
        String created = Harness.awaitUnity("pay_result");
        assertTrue(created, created.matches("\\{\"auth\":\"1\",\"desc\":\"訂單 OD\\d+ 已建立\"\\}"));
        assertTrue(Kit.message(Kit.awaitMessage(before)).endsWith("已建立"));
    }

    /** CheckPurchase stops when the store holds nothing; a held purchase with no open order is refused and kept,
     *  with one it is verified, consumed and listed. */
    @Test
    public void checkPurchased() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        String uid = Kit.quickLogin(kit)[0];
        kit.sdk_checkPurchased();
        // sdk_checkPurchased starts the service; its intent is reused to build the service three
        // times.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        CheckPurchase check = Robolectric.buildService(CheckPurchase.class, intent).create().startCommand(0, 1).get();
        // With nothing held, the service stops itself without sending check_purchase.
        Harness.waitFor("the check to stop", () -> shadowOf(check).isStoppedBySelf());
        assertNull(Harness.unity("check_purchase"));

        hold("Google_980");
        CheckPurchase recheck = Robolectric.buildService(CheckPurchase.class, intent).create().startCommand(0, 2).get();
        assertEquals("{\"auth\":\"0\",\"desc\":\"訂單不存在\"}", Harness.awaitUnity("check_purchase"));
        assertTrue(shadowOf(recheck).isStoppedBySelf());
        // A held purchase with no open order is refused, and the purchase stays held.
        assertEquals(1, IabHelper.heldPurchases.size());

        UnityPlayer.messages.clear();
        // askPay opens an order for the held item, and its OrderID is read from the desc object.
        String order = new JSONObject(askPay(uid, "Google_980")).getJSONObject("desc").getString("OrderID");
        // The third run verifies 980 points, consumes the purchase and adds that order as the last
        // row of the list.
        Robolectric.buildService(CheckPurchase.class, intent).create().startCommand(0, 3);
        assertEquals("{\"auth\":\"1\",\"desc\":\"儲值成功，獲得 980 點\"}", Harness.awaitUnity("check_purchase"));
        Harness.waitFor("the purchase consumed", IabHelper.heldPurchases::isEmpty);
        kit.sdk_order();
        OrderRecords records = open(OrderRecords.class);
        Harness.waitFor("the order list", () -> ((ListView) Kit.view(records, "orderList")).getAdapter() != null);
        int last = ((ListView) Kit.view(records, "orderList")).getAdapter().getCount() - 1;
        assertEquals(order, orderRowText(records, last, "orderNumber"));
        assertEquals("980", orderRowText(records, last, "orderAmount"));
    }
}

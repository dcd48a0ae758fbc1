/*
 * Covers the SDK's other entry points on the coreKit: fan and news pages, reward serials, customer
 * service, version check, server list, game log, the broadcast receiver, Facebook shares,
 * analytics and the install referrer. Screens are opened from the intents the kit starts. Web
 * pages are checked by the URL last loaded into their WebView, through loaded. Logged calls are
 * read back through log, which joins the ShadowLog messages for one tag. Static fields on Backend
 * and Sdk (gameNo, events, loginLog, answer) are set or read to arrange and check the exchanges
 * behind the screens.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Kit.click;
import static com.dordetor.softstarsdk.Kit.open;
import static com.dordetor.softstarsdk.Kit.prefs;
import static com.dordetor.softstarsdk.Kit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnevio.backend.Backend;
import com.ixnevio.backend.Sdk;
import com.ixnevio.gamecenter.Harness;
import com.ixnevio.gamecenter.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkPagesTest {

    /**
     * Pages may load their URL after setup, so this waits until the shadow WebView records one,
     * then returns it.
     */
    private static String loaded(Activity page, String webView) {
        WebView web = (WebView) Kit.view(page, webView);
        Harness.waitFor("a page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The fan page (browser, or the Facebook app when installed), the news page and its fans variant. */
    @Test
    public void fanAndNewsPages() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        kit.sdk_fanpage();
        // With no Facebook app installed, the fan page opens as a plain URL carrying game id 1001.
        assertEquals("https://mmm.gameportal.example/page/fans/1001", Harness.awaitStarted().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Once a package named com.facebook.katana is installed, the same call sends the fb
        // facewebmodal form wrapping the same URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        kit.sdk_fanpage();
        assertEquals("fb://facewebmodal/f?href=https://mmm.gameportal.example/page/fans/1001",
                Harness.awaitStarted().getDataString());

        kit.sdk_newspage();
        Intent news = Harness.awaitStarted();
        assertEquals("https://sdk.example/page/news/1001", loaded(open(NewsPage.class, news), "webViewpage"));
        // A copy of the same intent with the fansflag extra switches NewsPage from the news path
        // to the fans path.
        NewsPage fans = open(NewsPage.class, new Intent(news).putExtra("fansflag", "fansflag"));
        assertEquals("https://sdk.example/page/fans/1001", loaded(fans, "webViewpage"));
    }

    /** The reward events, a serial number once per account, event and server, copied to the clipboard. */
    @Test
    public void rewardSerial() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        kit.sdk_reward();
        // This runs before any login; the page shows a message on its own, which awaitMessage
        // catches by waiting for a dialog newer than the current one.
        RewardPage refused = Robolectric.buildActivity(RewardPage.class, Harness.awaitStarted()).create().get();
        MessageDialog noEvents = Kit.awaitMessage(ShadowDialog.getLatestDialog());
        click(refused, "btnGetcode"); // no event to claim: nothing is asked
        // The latest dialog is unchanged, so the click asked nothing.
        assertEquals(noEvents, ShadowDialog.getLatestDialog());
        Kit.quickLogin(kit);
        // Server 2 is set before the second page, so its claim is made for that server.
        kit.setServerID("2");
        kit.sdk_reward();
        // Created but not shown: Robolectric's Spinner calls onItemSelected on every setSelection, which the
        // page's listener calls itself, so a laid-out spinner would recurse (a device notifies only on change).
        RewardPage page = Robolectric.buildActivity(RewardPage.class, Harness.awaitStarted()).create().get();
        Spinner spinner = (Spinner) Kit.view(page, "rewardspinner");
        Harness.waitFor("the events", () -> spinner.getAdapter() != null);
        // The spinner has one entry per Sdk.events item and shows each item's SerName.
        assertEquals(Sdk.events.size(), spinner.getAdapter().getCount());
        assertEquals(Sdk.events.get(0).get("SerName"), spinner.getAdapter().getItem(0));

        Dialog before = ShadowDialog.getLatestDialog();
        click(page, "btnGetcode");
        assertEquals("序號領取成功", Kit.message(Kit.awaitMessage(before)));
        String serial = text(page, "serialNumber");
        // The first claim gives a twelve-character serial of capitals and digits.
        assertTrue(serial, serial.matches("[A-Z0-9]{12}"));
        before = ShadowDialog.getLatestDialog();
        click(page, "btnGetcode");
        // A second claim for the same account, event and server is refused, and the serial already
        // shown stays in place.
        assertEquals("您已領取過此序號", Kit.message(Kit.awaitMessage(before)));
        assertEquals(serial, text(page, "serialNumber"));
        click(page, "btnCopycode");
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying places the serial as the first item of the primary clip.
        assertEquals(serial, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Customer service: empty question caught, a question asked and listed, a reply sent, staff's answer shown. */
    @Test
    public void customerService() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        Kit.quickLogin(kit);
        kit.setServerID("1");
        kit.setChaname("hero");
        kit.sdk_service();
        Intent intent = Harness.awaitStarted();
        sdk_service service = open(sdk_service.class, intent);
        ExpandableListView list = (ExpandableListView) Kit.view(service, "serviceList");
        // The list adapter is set only after the questions arrive, so the test waits for it.
        Harness.waitFor("the list", () -> list.getExpandableListAdapter() != null);
        // The question asked below becomes the group at index asked, one past the existing ones.
        int asked = list.getExpandableListAdapter().getGroupCount();
        click(service, "btnAsk");
        // An empty question stops at a toast.
        assertEquals("請輸入問題內容", ShadowToast.getTextOfLatestToast());
        Kit.type(service, "askContent", "無法登入");
        Dialog before = ShadowDialog.getLatestDialog();
        click(service, "btnAsk");
        assertEquals("問題已送出，客服將盡快回覆", Kit.message(Kit.awaitMessage(before)));
        // The field is cleared after a question is sent.
        assertEquals("", text(service, "askContent"));
        Harness.waitFor("the new question", () -> list.getExpandableListAdapter().getGroupCount() == asked + 1);
        ReplyExpandableAdapter adapter = (ReplyExpandableAdapter) list.getExpandableListAdapter();
        assertEquals("無法登入", adapter.getGroup(asked));
        // Child 0 of the new group shows the question text, and its reply button shows the text
        // for an unanswered question.
        View row = adapter.getChildView(asked, 0, true, null, list);
        assertEquals("無法登入", ((TextView) row.findViewById(R.id.laptop)).getText().toString());
        TextView reply = row.findViewById(R.id.btnReply);
        assertEquals("繼續回覆", reply.getText().toString());

        SharedPreferences login = prefs(); // a login of type 7 signs with its own keys
        // Token_0 is overwritten with "old", so the reply below can pass only if it is signed with
        // the _7 copies.
        login.edit().putInt("LoginType", 7).putString("Uid_7", login.getString("Uid_0", "")).putString("AccID_7",
                login.getString("AccID_0", "")).putString("Token_7", login.getString("Token_0", "")).putString("Token_0", "old").commit();
        reply.performClick();
        // The reply opens an AlertDialog whose view is an EditText for the text.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("還是不行");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer arrives as a new AlertDialog, so the test waits until the latest one changes.
        Harness.waitFor("the reply's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("回覆已送出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Sdk.answer adds a staff answer to the question stored at the group's path; reopening
        // from the same intent reloads the list.
        assertTrue(Sdk.answer(adapter.paths.get(asked), "請重新安裝"));
        sdk_service again = open(sdk_service.class, intent);
        ExpandableListView list2 = (ExpandableListView) Kit.view(again, "serviceList");
        Harness.waitFor("the list", () -> list2.getExpandableListAdapter() != null);
        ReplyExpandableAdapter answered = (ReplyExpandableAdapter) list2.getExpandableListAdapter();
        // The group now has three children: the question, the reply and the staff answer.
        assertEquals(3, answered.getChildrenCount(asked));
        View first = answered.getChildView(asked, 0, false, null, list2);
        // Rows before the last hide their reply button; the last row shows the answer and the
        // answered text.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btnReply).getVisibility());
        View last = answered.getChildView(asked, 2, true, null, list2);
        assertEquals("請重新安裝", ((TextView) last.findViewById(R.id.laptop)).getText().toString());
        assertEquals("已經回覆", ((TextView) last.findViewById(R.id.btnReply)).getText().toString());

        // This adapter is built directly with one group whose children are "q", "10:00" and "ok";
        // its first row shows 10:00 as the time and ok as the text.
        ReplyExpandableAdapter odd = new ReplyExpandableAdapter(again, Arrays.asList("q"),
                Collections.singletonMap("q", Arrays.asList("q", "10:00", "ok")), Arrays.asList("9"), "1001", "1", Arrays.asList("0"));
        View lead = odd.getChildView(0, 0, true, null, list2);
        assertEquals("時間 : 10:00", ((TextView) lead.findViewById(R.id.timeShow)).getText().toString());
        assertEquals("ok", ((TextView) lead.findViewById(R.id.laptop)).getText().toString());
    }

    /** Version check, the SDK's server list, the game log, role settings and the receiver. */
    @Test
    public void versionServersLogAndSettings() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        Backend.gameNo = "1"; // the installed version code
        // gameNo is put back to "0" in finally, so the value set here does not outlast the test,
        // even when an assertion fails.
        try {
            kit.sdk_versioncheck();
            // An equal version code reports OK to Unity.
            assertEquals("Version Check OK", Harness.awaitUnity("version_check"));
            Backend.gameNo = "2";
            kit.sdk_versioncheck();
            // A higher code ("2" against "1") opens an update dialog, whose neutral button opens
            // the market page for this package.
            Harness.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("目前版本需要更新，將至Google Play下載更新版", shadowOf(update).getMessage().toString());
            update.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertEquals("market://details?id=com.ixnevio.gamecenter", Harness.awaitStarted().getDataString());
        } finally {
            Backend.gameNo = "0";
        }

        kit.getServerList();
        // Before login, desc is an object whose desc text reports that the account does not exist.
        assertEquals("帳號不存在", new JSONObject(Harness.awaitUnity("sdk_server_list")).getString("desc"));
        Kit.quickLogin(kit);
        UnityPlayer.messages.clear();
        kit.getServerList();
        JSONObject servers = new JSONObject(Harness.awaitUnity("sdk_server_list"));
        // After login, desc is an array of servers; index 1 is the second server.
        assertEquals("S2 星河", servers.getJSONArray("desc").getJSONObject(1).getString("ServerName"));

        kit.setServerID("2");
        kit.setChaname("hero");
        assertEquals("2", prefs().getString("server_id", null));
        assertEquals("hero", prefs().getString("Chaname", null));
        // The game log entry is the Guid, game id and server id joined by "|", for example
        // guid|1001|2.
        String entry = prefs().getString("Guid_0", null) + "|1001|2";
        kit.doGameLog();
        Harness.waitFor("the game log", () -> Sdk.loginLog.contains(entry));

        assertEquals("Ver:2.0.30_2019/07/12", kit.sdk_version());
        // Quick login leaves LoginType reported as 0.
        assertEquals(0, kit.sdk_getLoginType());
        Intent error = new Intent("com.dordetorSDK.SDK_LOGIN_ERROR").putExtra("desc", "bad");
        RuntimeEnvironment.getApplication().sendBroadcast(error);
        // The receiver forwards the desc extra of a login error to Unity as login_failed.
        assertEquals("bad", Harness.awaitUnity("login_failed"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dordetorSDK.SDK_PAYMENT_RESULT"));
        // A payment result with no extras is forwarded as an empty pay_result.
        assertEquals("no extras", "", Harness.awaitUnity("pay_result"));
        kit.unregisterReceiver();
        UnityPlayer.messages.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(error);
        // Running the main looper delivers any pending broadcast, so the null below shows the
        // unregistered receiver got nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Harness.unity("login_failed"));
    }

    /** Facebook link and image shares, the level event and the analytics screen and events. */
    @Test
    public void sharesAndAnalytics() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        kit.shareLinktoFB("https://game.example/share");
        // The share is sent as a chooser; its inner EXTRA_INTENT carries the link as EXTRA_TEXT.
        Intent link = Harness.awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://game.example/share", link.getStringExtra(Intent.EXTRA_TEXT));
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 8 by 8 PNG is written, so the image share has a file to attach.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        kit.shareImagetoFB(picture.getPath());
        Intent image = Harness.awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", image.getType());
        // The image share attaches the picture as EXTRA_STREAM.
        assertFalse(image.getParcelableExtra(Intent.EXTRA_STREAM) == null);

        kit.trackFBLevel("12");
        // The level event is read back from the AppEventsLogger log tag, with level 12.
        assertTrue(log("AppEventsLogger").contains("event fb_mobile_level_achieved fb_level=12"));
        Activity game = UnityPlayer.currentActivity;
        // The screen name and the events use the game activity that UnityPlayer records as
        // current.
        kit.setGAscreenName(game, "Shop");
        kit.setGAevent(game, "pay", "vip1");
        kit.setGAevent(game, "pay", "vip2", "extra");
        kit.setGAevent(game, "pay", "vip3", "extra", 30);
        String hits = log("Tracker");
        assertTrue(hits, hits.contains("&cd=Shop") && hits.contains("&tid=1001"));
        // Each overload adds one more field to its hit: action, then label, then value 30.
        assertTrue(hits, hits.contains("&ec=pay, &ea=vip1}") && hits.contains("&ea=vip2, &el=extra}")
                && hits.contains("&ea=vip3, &el=extra, &ev=30}"));
    }

    /**
     * This joins every message logged under the tag, one per line, so a test can search all of
     * them at once.
     */
    private static String log(String tag) {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.append(item.msg).append('\n');
        }
        return out.toString();
    }

    /** The install referrer's utm_* values are kept decoded, others dropped. */
    @Test
    public void installReferrer() throws Exception {
        // The return value is unused; the call only gets the game through Harness first.
        Kit.kit();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.ixnevio.gamecenter")
                .putExtra("referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale&gclid=x1");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        // Running the main looper delivers the broadcast to the receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences ref = RuntimeEnvironment.getApplication().getSharedPreferences("REF", 0);
        assertEquals("google", ref.getString("utm_source", null));
        assertEquals("cpc", ref.getString("utm_medium", null));
        assertEquals("spring sale", ref.getString("utm_campaign", null));
        // Only the three utm_* keys are stored, with %20 decoded; gclid is kept out of REF and
        // shows only in the log.
        assertEquals(3, ref.getAll().size());
        assertTrue(log("CampaignTrackingReceiver").contains("gclid=x1"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_term=shoes"));
        shadowOf(Looper.getMainLooper()).idle();
        // A later referrer adds its own utm_* key to the same store.
        assertEquals("shoes", ref.getString("utm_term", null));
    }
}

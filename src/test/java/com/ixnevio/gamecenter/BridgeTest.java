/*
 * Drives GameCenterActivity the way Unity does and follows each result to where it ends up: a
 * message in UnityPlayer.messages, a started activity, a saved preference, a log line or a record
 * in the backend package. Each test gets a fresh activity from Harness.game(). Started activities
 * do not run by themselves, so open builds each one from its intent before its buttons are
 * clicked. ask clears the message list before each call, so the answer it reads back can only come
 * from that call.
 */
package com.ixnevio.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordetor.softstarsdk.AccountManager;
import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.IngamePayment;
import com.dordetor.softstarsdk.dordetorPayment;
import com.dordetor.softstarsdk.sdk_login;
import com.dordetor.softstarsdk.sdk_service;
import com.ixnevio.backend.Game;
import com.ixnevio.backend.Sdk;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The bridge calls Unity makes on GameCenterActivity, each followed to where the app leaves its result. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private GameCenterActivity game;

    @Before
    public void start() {
        // Harness.game() also starts the backend, mounts shared storage and clears earlier Unity
        // messages, so no test sees another test's answers.
        game = Harness.game();
    }

    @Test
    public void loginExLogsInThroughSdkScreenAndLoginoutLogsOut() throws Exception {
        // Before any login the bridge answers with the string "false", not a boolean.
        assertEquals("false", ask("is_login", game::isLogin));
        // loginEx only starts the SDK login screen; the test builds that screen itself and clicks
        // through it.
        game.loginEx("1", 0);
        sdk_login login = open(sdk_login.class);
        assertEquals("1001", login.getIntent().getStringExtra("GAME_ID"));
        ((EditText) login.findViewById(R.id.loginAccount)).setText("nobody");
        ((EditText) login.findViewById(R.id.loginPwd)).setText("wrong1");
        // Unknown credentials are answered with login_failed, whose body is the error text.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("帳號或密碼錯誤", Harness.awaitUnity("login_failed"));

        login.findViewById(R.id.btnQuickLogin).performClick();
        open(InstantLogin.class).findViewById(R.id.btnSDKLogin).performClick();
        // A quick login creates an account, and its Guid is the body of login_sucess.
        String guid = Harness.awaitUnity("login_sucess");
        // The login also pushes get_app_info, carrying the same Guid, platform 606 and the package
        // name as appId.
        JSONObject info = new JSONObject(Harness.awaitUnity("get_app_info"));
        assertEquals(guid, info.getString("platformUser"));
        assertEquals("606", info.getString("platform"));
        assertEquals("com.ixnevio.gamecenter", info.getString("appId"));
        // Once logged in, the three query calls answer true, the same Guid and 606.
        assertEquals("true", ask("is_login", game::isLogin));
        assertEquals(guid, ask("get_platform_userid_success", game::getPlatformUserId));
        assertEquals("606", ask("get_platform_success", game::getPlatform));

        // loginout opens the account screen, which shows the uid saved under Uid_0; logging out
        // also needs the confirmation dialog's negativeok button.
        game.loginout();
        AccountManager account = open(AccountManager.class);
        assertEquals(prefs().getString("Uid_0", null), ((TextView) account.findViewById(R.id.accountUid)).getText().toString());
        account.findViewById(R.id.btnLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeok).performClick();
        assertEquals("success", Harness.awaitUnity("logout_sucess"));
        assertEquals("false", ask("is_login", game::isLogin));
    }

    @Test
    public void loginServerLogsIntoGameHubAndFillsGoodsLists() throws Exception {
        // The list is requested before login; the test logs in first and only then waits for the
        // list's success answer.
        game.getServerList();
        quickLogin();
        Harness.awaitUnity("get_server_list_sucess");
        // The body is JSON with game_tongji_id tj1 and a login URL carrying serverid=1; the call
        // also saves server_id "1".
        JSONObject auth = new JSONObject(ask("auth_sucess", () -> game.loginServer("1")));
        assertEquals("tj1", auth.getString("game_tongji_id"));
        assertTrue(auth.getString("loginurl").contains("serverid=1"));
        assertEquals("1", prefs().getString("server_id", null));
        // Both goods lists arrive after the server login; each body is checked for one known item
        // id.
        assertTrue(ask("pay_goods_list", game::getGoodsList).contains("Google_980"));
        assertTrue(ask("pay_goods_list_pro", game::getGoodsList_pro).contains("Google_4_300"));
        // login("2") gives the same kind of auth answer, for server 2, with game_tongji_id tj2.
        assertEquals("tj2", new JSONObject(ask("auth_sucess", () -> game.login("2"))).getString("game_tongji_id"));

        // With a token the server does not accept, the same call answers auth_failed with an empty
        // body.
        game.mToken = "wrong";
        assertEquals("", ask("auth_failed", () -> game.loginServer("1")));
    }

    @Test
    public void roleInfoAndEnterGameReachSdk() {
        game.loginEx("1", 0);
        String guid = quickLogin();
        // The name and server id 2 are saved to the preferences, and level 12 appears in the
        // AppEventsLogger log line.
        game.gameRoleInfo("r1", "勇者", "12", "2", "S2", "");
        assertEquals("勇者", prefs().getString("Chaname", null));
        assertEquals("2", prefs().getString("server_id", null));
        assertTrue(logged("AppEventsLogger", "fb_mobile_level_achieved fb_level=12"));
        // The three values appear in order as the &ec, &ea and &el fields of the Tracker log line.
        game.payGameRoleInfo("300", "vip1", "first");
        assertTrue(logged("Tracker", "&ec=300, &ea=vip1, &el=first"));

        // The backend records the entry as Guid|1001|2, so the test waits until that line appears.
        game.enterGame();
        Harness.waitFor("the game log", () -> Sdk.loginLog.contains(guid + "|1001|2"));
        boolean shown = false;
        // The floating menu is a separate window, so it is looked for among the views held by the
        // shadow window manager, not in the activity's layout.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            shown |= view.findViewById(R.id.easy_touch_view_imageview) != null && view.getVisibility() == View.VISIBLE;
        }
        assertTrue("floating menu shown", shown);
    }

    @Test
    public void buyPathsOpenPurchaseScreensAndResultReachesUnity() throws Exception {
        // Role info comes first so the payment intent can carry server id 2 and the role name.
        game.gameRoleInfo("r1", "勇者", "12", "2", "S2", "");
        Thread unity = new Thread(() -> { // Unity's thread: each call posts to the UI thread
            game.buy("Google_300");
            game.loginEx("13", 0);
        });
        unity.start();
        unity.join();
        // Robolectric hands back started activities newest first, so the login screen from loginEx
        // comes out before the payment screen from buy.
        assertEquals(sdk_login.class.getName(), Harness.awaitStarted().getComponent().getClassName()); // the latest
        Intent pay = Harness.awaitStarted();
        assertEquals(IngamePayment.class.getName(), pay.getComponent().getClassName());
        assertEquals("Google_300", pay.getStringExtra("item_id"));
        assertEquals("G", pay.getStringExtra("PayTag"));
        assertEquals("2", pay.getStringExtra("server_id"));
        assertEquals("勇者", pay.getStringExtra("chaname"));
        // The _pro purchase opens the web payment screen instead, again with game id 1001.
        game.buy_pro("Google_4_300", "");
        Intent web = Harness.awaitStarted();
        assertEquals(dordetorPayment.class.getName(), web.getComponent().getClassName());
        assertEquals("1001", web.getStringExtra("GAME_ID"));

        // The broadcast goes only to the app's own package; its RESULT text reaches Unity
        // unchanged as the pay_result body.
        game.sendBroadcast(new Intent("com.dordetorSDK.SDK_PAYMENT_RESULT").setPackage(game.getPackageName())
                .putExtra("RESULT", "{\"auth\":\"1\"}"));
        assertEquals("{\"auth\":\"1\"}", Harness.awaitUnity("pay_result"));
    }

    @Test
    public void socialServiceAndWebPagesOpen() {
        game.enterSocial();
        Intent fans = Harness.awaitStarted();
        assertEquals(Intent.ACTION_VIEW, fans.getAction());
        assertEquals("https://mmm.gameportal.example/page/fans/1001", fans.getDataString());
        game.contactCP();
        assertEquals(sdk_service.class.getName(), Harness.awaitStarted().getComponent().getClassName());
        game._extends(1);
        assertEquals(sdk_service.class.getName(), Harness.awaitStarted().getComponent().getClassName());
        // _extends(2) starts nothing; the looper is idled first so that any posted start would
        // have been seen.
        game._extends(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        game.showWebPage("http://game.example/notice", 1);
        Intent page = Harness.awaitStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://game.example/notice", page.getDataString());
    }

    @Test
    public void shareHandsLinkAndImageToShareIntent() throws Exception {
        // share wraps its ACTION_SEND inside another intent, read back through EXTRA_INTENT; type
        // 1 sends the argument as EXTRA_TEXT.
        game.share("http://game.example/share", 1);
        Intent link = Harness.awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals("http://game.example/share", link.getStringExtra(Intent.EXTRA_TEXT));

        File shot = new File(game.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Type 2 takes the argument as a file path and shares it as image/png, with a Uri in
        // EXTRA_STREAM.
        game.share(shot.getPath(), 2);
        Intent image = Harness.awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, image.getAction());
        assertEquals("image/png", image.getType());
        assertNotNull(image.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void exitEndsTheProcess() {
        // This manager lets every check pass except exit, which it turns into an exception
        // carrying the status, so System.exit cannot end the test JVM; finally puts the old
        // manager back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String ended = null;
        try {
            game.exit();
        } catch (SecurityException e) {
            ended = e.getMessage();
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("exit 0", ended);
    }

    @Test
    public void voiceIsRecordedUploadedAndPlayed() throws Exception {
        // record_start answers with the key, v1.
        game.startRecordVedio("http://game.example/voice", "v1", "3");
        assertEquals("v1", Harness.awaitUnity("record_start"));
        byte[] voice = "#!AMR\nvoice".getBytes(StandardCharsets.UTF_8);
        // Robolectric records no sound, so the test writes the file the recorder would leave,
        // named after the key, in the cache directory.
        Files.write(new File(game.getCacheDir(), "v1.amr").toPath(), voice); // the microphone's part
        // Stopping uploads the file; the answer echoes the key and the length, and the backend
        // keeps the same bytes under the key.
        game.stopRecordVedio();
        JSONObject sent = new JSONObject(Harness.awaitUnity("record_upload_sucess"));
        assertEquals("v1", sent.getString("key"));
        assertEquals("3", sent.getString("vedioTime"));
        assertEquals(new String(voice, StandardCharsets.UTF_8), new String(Game.voices.get("v1"), StandardCharsets.UTF_8));

        String url = "http://game.example/voice?key=v1";
        // The shadow player gets a 500 ms clip with no preparation delay, so idling for one second
        // lets it finish and answer play_end with the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
        game.playVedio(url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(url, Harness.awaitUnity("play_end"));

        String gone = "http://game.example/voice?key=gone";
        // A data source that throws IOException makes playback answer play_failed with the URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("unreachable"));
        game.playVedio(gone);
        assertEquals(gone, Harness.awaitUnity("play_failed"));
        // A second recording, with no file written and another URL, ends in record_upload_failed,
        // still keyed v2.
        game.startRecordVedio("http://game.example/no_upload", "v2", "1");
        game.stopRecordVedio();
        assertEquals("v2", new JSONObject(Harness.awaitUnity("record_upload_failed")).getString("key"));
    }

    /** Clears Unity's messages, makes the call and gives the body of the answer with that head. */
    private static String ask(String head, Runnable call) {
        // unity() reads the last message with a head, so without this clear an older answer could
        // be returned.
        UnityPlayer.messages.clear();
        call.run();
        return Harness.awaitUnity(head);
    }

    /** Creates the activity the app started next, which must be of that type. */
    private static <T extends Activity> T open(Class<T> type) {
        // This is the newest start; building the activity from its intent passes the extras on as
        // a device would.
        Intent intent = Harness.awaitStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** On the SDK login screen the app opened: a quick login as the player makes it; the Guid that reached Unity. */
    private static String quickLogin() {
        open(sdk_login.class).findViewById(R.id.btnQuickLogin).performClick();
        open(InstantLogin.class).findViewById(R.id.btnSDKLogin).performClick();
        return Harness.awaitUnity("login_sucess");
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the file where Uid_0, Chaname and server_id are read
        // back.
        return game.getSharedPreferences("Preference", 0);
    }

    private static boolean logged(String tag, String text) {
        // True when any line under the tag contains the text, so tests need not match whole log
        // lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}

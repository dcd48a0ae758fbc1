/*
 * Robolectric tests of GameCenterActivity's server list, resource record and stats calls, checked
 * against Backend's Game data. Each test opens the activity through Harness.game() and makes a
 * bridge call as Unity would. It then idles the main looper until the SDK login screen, a dialog
 * or a Unity message appears, and compares storage files, message bodies or recorded stats. The
 * package-static helpers below are also used by UpdateTest through static imports.
 */
package com.ixnevio.gamecenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.sdk_login;
import com.ixnevio.backend.Game;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /** First-run asset copy, resource update, SDK login, then the servers and roles reach Unity. */
    @Test
    public void serverListUpdatesResourcesThenLoginReportsServers() throws Exception {
        // Harness.game() also clears earlier Unity messages, so the awaited messages below come
        // from this test.
        GameCenterActivity game = Harness.game();
        game.getServerList();
        // The file checks right after rely on the copy and update having finished by the time the
        // login screen is started.
        sdk_login login = open(sdk_login.class);
        File root = new File(Environment.getExternalStorageDirectory(), "ixnevio/com.ixnevio.gamecenter");
        assertArrayEquals(asset("lang.txt"), Files.readAllBytes(new File(root, "lang.txt").toPath()));
        assertArrayEquals(Game.files.get("/res/1/news.txt"), Files.readAllBytes(new File(root, "news.txt").toPath()));
        assertEquals("1.0", text(new File(root, "ver.txt")));

        click(login, "btnQuickLogin");
        click(open(InstantLogin.class), "btnSDKLogin");
        // awaitUnity gives the body of the last message headed get_server_list_sucess, parsed here
        // as JSON.
        JSONObject body = new JSONObject(Harness.awaitUnity("get_server_list_sucess"));
        assertEquals(root.getPath() + "/", body.getString("resroot"));
        assertEquals(Game.servers.get(1).get("servername"), body.getJSONArray("servers").getJSONObject(1).getString("servername"));
        // A freshly made quick-login account has no roles, so serverUserinfo is empty.
        assertEquals(0, body.getJSONArray("serverUserinfo").length());
    }

    /** A server list that can't be had tells Unity and offers a retry that goes on. */
    @Test
    public void failedServerListTellsUnityAndRetries() throws Exception {
        GameCenterActivity game = Harness.game();
        // serverListDown is static, so the finally resets it even when an assertion fails, keeping
        // later tests from seeing a dead list.
        Game.serverListDown = true;
        AlertDialog retry;
        try {
            game.getServerList();
            assertEquals("", Harness.awaitUnity("get_server_list_failed"));
            retry = awaitDialog("網路連接失敗，請重試？");
        } finally {
            Game.serverListDown = false;
        }
        // Pressing the positive button retries; the login screen opening shows the flow went on,
        // and the dialog must be closed.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        open(sdk_login.class);
        assertFalse(retry.isShowing());
    }

    /** updateInfo sends the resource records: copied assets (v 0) and downloaded files (v 1). */
    @Test
    public void updateInfoSendsResourceRows() throws Exception {
        GameCenterActivity game = Harness.game();
        game.getServerList();
        open(sdk_login.class);
        game.updateInfo();
        JSONArray rows = new JSONArray(Harness.awaitUnity("data_sucess"));
        ArrayList<String> got = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            got.add(row.getString("file") + "|" + row.getString("hash") + "|" + row.getInt("v"));
        }
        // Sorted so the comparison does not depend on the order of the rows.
        got.sort(null);
        // Each entry reads file|hash|v with the hash as 32 lowercase hex MD5 digits, e.g. news.txt
        // with the MD5 of Game's /res/1/news.txt and v 1.
        assertEquals("[config.txt|" + md5(asset("config.txt")) + "|0, lang.txt|" + md5(asset("lang.txt")) + "|0, news.txt|"
                + md5(Game.files.get("/res/1/news.txt")) + "|1]", got.toString());
    }

    /** Both forms of gameStepInfo send the stats request (the second marks an update). */
    @Test
    public void gameStepInfoSendsStats() throws Exception {
        GameCenterActivity game = Harness.game();
        game.gameStepInfo("701");
        game.gameStepInfo("702", "1");
        String name = "&game_name=" + URLEncoder.encode(game.getString(R.string.app_name), "UTF-8");
        Harness.waitFor("stats", () -> stat("step=701&") != null && stat("step=702&") != null);
        // Only the start is compared: everything from device_id= onward is cut, so the value after
        // it is not checked here.
        assertEquals("tjb.example/?device_id=", stat("step=701&").replaceAll("device_id=.*", "device_id="));
        // Cutting through client_time's digits drops the time:
        // "...&client_time=123&game_name=X&step=701&platformId=606" leaves
        // "&game_name=X&step=701&platformId=606".
        assertEquals(name + "&step=701&platformId=606", stat("step=701&").replaceAll(".*&client_time=\\d+", ""));
        assertEquals(name + "&step=702&platformId=606&isupdate=1", stat("step=702&").replaceAll(".*&client_time=\\d+", ""));
    }

    /**
     * A trailing & is added so "step=701&" also matches step=701 at the very end of a string but
     * never step=7012; a copy of Game.stats is iterated.
     */
    private static String stat(String part) {
        for (String s : new ArrayList<>(Game.stats)) {
            if ((s + "&").contains(part)) {
                return s;
            }
        }
        return null;
    }

    static <T extends Activity> T open(Class<T> type) {
        // Waits for the next started activity, checks it is of that class and builds it with the
        // intent it was sent with.
        Intent intent = Harness.awaitStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity a, String id) {
        a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName())).performClick();
    }

    static AlertDialog awaitDialog(String message) {
        Harness.waitFor("dialog " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is skipped; String.valueOf turns a null
            // message into "null", which never equals the wanted text.
            return d != null && !(d instanceof ProgressDialog) && d.isShowing()
                    && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static byte[] asset(String name) throws Exception {
        // The app's own StreamingAssets copy is the reference for what the first run wrote to
        // storage.
        return RuntimeEnvironment.getApplication().getAssets().open("StreamingAssets/" + name).readAllBytes();
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static String md5(byte[] data) throws Exception {
        // BigInteger(1, ...) reads the digest as positive and %032x zero-pads, so a digest whose
        // first byte is 0x0f still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}

/*
 * Drives the SDK's login, account and password screens under Robolectric as a player would,
 * through the coreKit of the launched game activity. Each test makes an SDK call such as sdk_login
 * or sdk_account, opens the activity it started with Kit.open, then clicks and types into views
 * looked up by resource name. Results are checked through toasts, message dialogs, the
 * "Preference" SharedPreferences and the Unity messages awaited through Harness. Later steps
 * depend on state left by earlier ones: saved keys, the password shown by quick login, and the
 * dialog that was latest before a click, which Kit.awaitMessage needs in order to wait for a new
 * one.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Kit.click;
import static com.dordetor.softstarsdk.Kit.open;
import static com.dordetor.softstarsdk.Kit.prefs;
import static com.dordetor.softstarsdk.Kit.text;
import static com.dordetor.softstarsdk.Kit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;

import com.ixnevio.gamecenter.Harness;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric gives each test its own application, so preferences and activities do not carry from
 * one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {

    /** Quick login shows and saves the new account, then account login with it; wrong and empty input. */
    @Test
    public void quickLoginThenAccountLogin() throws Exception {
        // Kit.kit reads the game activity's private coreKit, so every SDK call goes through the
        // instance the game itself uses.
        dordetorCoreKit kit = Kit.kit();
        // Granting write access lets quick login save a screenshot of the new account, which is
        // then counted in shots.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        // Only Pictures is created here, so the Screenshots folder that later holds one file must
        // be made by the code under test.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs(); // as on a phone
        kit.sdk_login();
        sdk_login login = open(sdk_login.class);
        assertEquals("1001", login.getIntent().getStringExtra("GAME_ID"));
        // Both fields are still empty, so the press must end at the toast.
        click(login, "btnLogin");
        assertEquals("請輸入帳號及密碼", ShadowToast.getTextOfLatestToast());

        click(login, "btnQuickLogin");
        InstantLogin shown = open(InstantLogin.class);
        // Quick login finishes the login screen before InstantLogin shows the generated account.
        assertTrue(login.isFinishing());
        String uid = text(shown, "showUID"), pwd = text(shown, "showPwd");
        // The uid is saved under Uid_0 before the player confirms.
        assertEquals(uid, prefs().getString("Uid_0", null));
        assertFalse(pwd.isEmpty());
        assertEquals(1, shots.list().length);
        assertTrue(shots.listFiles()[0].length() > 0);
        click(shown, "btnSDKLogin");
        // A successful login reports the Guid_0 it saved.
        assertEquals(prefs().getString("Guid_0", null), Harness.awaitUnity("login_sucess"));

        kit.sdk_login();
        login = open(sdk_login.class);
        type(login, "loginAccount", uid);
        // The right password with an extra x must fail on the server, be reported to Unity and
        // shown in a dialog, and leave the screen open for another try.
        type(login, "loginPwd", pwd + "x");
        Dialog before = ShadowDialog.getLatestDialog();
        click(login, "btnLogin");
        assertEquals("帳號或密碼錯誤", Harness.awaitUnity("login_failed"));
        assertEquals("帳號或密碼錯誤", Kit.message(Kit.awaitMessage(before)));
        assertFalse(login.isFinishing());

        UnityPlayer.messages.clear();
        // The old token is kept so the check can show that a good login saves a new Token_0.
        String token = prefs().getString("Token_0", null);
        type(login, "loginPwd", pwd);
        click(login, "btnLogin");
        assertEquals(prefs().getString("Guid_0", null), Harness.awaitUnity("login_sucess"));
        assertNotEquals(token, prefs().getString("Token_0", null));
        assertTrue(login.isFinishing());
    }

    /** Rule: LoginType 4 reads the plain keys, 7 the _7 keys, the others _0 (account screen, ChangePwd); sdk_getLoginType. */
    @Test
    public void loginTypeChoosesKeys() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        // Each key set gets a different uid so the set a LoginType reads can be seen: plain Uid
        // "fb1", Uid_7 "seven1", Uid_0 "own1".
        prefs().edit().putString("Uid", "fb1").putString("Uid_7", "seven1").putString("Uid_0", "own1").commit();
        // These are parallel arrays; for example, type 4 reports 4 and shows fb1, while type 5
        // reports -1 and shows own1.
        int[] types = { 0, 3, 4, 6, 7, 5 };
        int[] reported = { 0, 3, 4, 6, 7, -1 };
        String[] uids = { "own1", "own1", "fb1", "own1", "seven1", "own1" };
        for (int i = 0; i < types.length; i++) {
            prefs().edit().putInt("LoginType", types[i]).commit();
            assertEquals(reported[i], kit.sdk_getLoginType());
            kit.sdk_account();
            AccountManager account = open(AccountManager.class);
            assertEquals(uids[i], text(account, "accountUid"));
            // For type 5, only the account screen is checked.
            if (types[i] != 5) {
                click(account, "btnChangePwd");
                assertEquals(uids[i], text(open(ChangePwd.class), "accountInfo"));
            }
        }
    }

    /** The account screen, ChangePwd's match and length checks, a change the server takes, logout. */
    @Test
    public void changePasswordAndLogout() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        // Only the account is kept, because the password is changed below.
        String uid = Kit.quickLogin(kit)[0];
        kit.sdk_account();
        AccountManager account = open(AccountManager.class);
        assertEquals(uid, text(account, "accountUid"));
        click(account, "btnChangePwd");
        ChangePwd change = open(ChangePwd.class);
        assertEquals(uid, text(change, "accountInfo"));
        // Each row holds the password, its confirmation and the expected toast: a mismatch, then
        // five and thirteen characters; input[0] names the failing row.
        String[][] refused = { { "abcdef", "abcdeg", "請確認密碼輸入正確" }, { "abcde", "abcde", "請確認密碼長度正確" },
                { "abcdefghijklm", "abcdefghijklm", "請確認密碼長度正確" } };
        Dialog before = ShadowDialog.getLatestDialog();
        for (String[] input : refused) {
            type(change, "typePwd", input[0]);
            type(change, "typePwdconfirm", input[1]);
            click(change, "changebtn");
            assertEquals(input[0], input[2], ShadowToast.getTextOfLatestToast());
        }
        // No dialog was shown, so all three tries were stopped before any request.
        assertEquals(before, ShadowDialog.getLatestDialog());
        // Six characters are accepted, where five and thirteen were refused.
        String pwd = "pass12";
        type(change, "typePwd", pwd);
        type(change, "typePwdconfirm", pwd);
        click(change, "changebtn");
        assertEquals("密碼修改成功", Kit.message(Kit.awaitMessage(before)));

        UnityPlayer.messages.clear();
        // Logging in with the new password shows the server took the change.
        kit.sdk_login();
        sdk_login login = open(sdk_login.class);
        type(login, "loginAccount", uid);
        type(login, "loginPwd", pwd);
        click(login, "btnLogin");
        assertEquals(prefs().getString("Guid_0", null), Harness.awaitUnity("login_sucess"));

        // Closing ChangePwd starts AccountManager again, which open asserts.
        click(change, "close");
        account = open(AccountManager.class);
        click(account, "btnLogout");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Logout asks for confirmation first; the negativeok button of that dialog confirms it.
        confirm.findViewById(account.getResources().getIdentifier("negativeok", "id", account.getPackageName())).performClick();
        assertEquals("success", Harness.awaitUnity("logout_sucess"));
        // Logout removes the saved account and token.
        assertFalse(prefs().contains("Uid_0") || prefs().contains("Token_0"));
        assertTrue(account.isFinishing());
    }
}

/*
 * Checks the launch path through IxnevioPermissionActivity: a one-time notice, a request for five
 * permissions, then the game activity while the launcher finishes. A denial leads to a second ask
 * when Android would show a rationale, and otherwise to a dialog that opens the app's settings
 * page. Coming back from settings with everything granted opens the game; cancelling that dialog
 * ends the launcher. A last test checks that GameCenterActivity shows eight debug buttons only
 * when the CMODE meta-data is debug. press and answer idle the main looper so the launcher's
 * posted work has run before the asserts.
 */
package com.ixnevio.gamecenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The first request must list exactly these five, in this order.
     */
    private static final String[] FIVE = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.GET_ACCOUNTS };

    @Test
    public void noticeOnceThenFivePermissionsThenGame() {
        IxnevioPermissionActivity launcher = launch();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("許可請求", shadowOf(notice).getTitle().toString());
        // Nothing is requested while the notice is up; the request comes from its positive button.
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        press(notice, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertArrayEquals(FIVE, request.requestedPermissions);
        // Granting in the shadow first makes the launcher's own permission checks agree with the
        // answer it receives.
        shadowOf(launcher.getApplication()).grantPermissions(FIVE);
        answer(launcher, request, PackageManager.PERMISSION_GRANTED);
        assertGameOpened(launcher);

        // Preferences persist within a test, so a second launch skips the notice and, with
        // everything granted, asks nothing and opens the game.
        ShadowDialog.reset();
        IxnevioPermissionActivity second = launch();
        assertNull("the notice shows only once", ShadowDialog.getLatestDialog());
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertGameOpened(second);
    }

    @Test
    public void denialAsksAgainThenSendsToSettings() {
        IxnevioPermissionActivity launcher = launch();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        String mic = Manifest.permission.RECORD_AUDIO;
        // With a rationale due for the microphone, the launcher asks again through a dialog
        // instead of pointing to settings.
        shadowOf(launcher.getPackageManager()).setShouldShowRequestPermissionRationale(mic, true);
        // PERMISSION_GRANTED is 0, so this zero-filled array grants every entry except index 1,
        // the microphone, which is set to denied.
        int[] results = new int[5];
        results[1] = PackageManager.PERMISSION_DENIED;
        shadowOf(launcher.getApplication()).grantPermissions(FIVE[0], FIVE[2], FIVE[3], FIVE[4]);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提示", shadowOf(again).getTitle().toString());
        press(again, DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(launcher).getLastRequestedPermission();
        // The repeat request names only the denied permission.
        assertEquals(Arrays.asList(mic), Arrays.asList(request.requestedPermissions));

        // A second denial with no rationale due leads to the settings dialog instead of another
        // ask.
        shadowOf(launcher.getPackageManager()).setShouldShowRequestPermissionRationale(mic, false);
        answer(launcher, request, PackageManager.PERMISSION_DENIED);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("溫馨提示", shadowOf(settings).getTitle().toString());
        press(settings, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult opened = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        assertEquals("package:com.ixnevio.gamecenter", opened.intent.getDataString());

        shadowOf(launcher.getApplication()).grantPermissions(mic);
        // Settings reports RESULT_CANCELED, yet the game opens, because the launcher goes by the
        // permission state, not by the result code.
        shadowOf(launcher).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertGameOpened(launcher); // all granted in settings: nothing is asked again

        // On a fresh launch the notice has already been seen, so the request comes at once;
        // refusing all with no rationale reaches the settings dialog, whose negative button
        // finishes the launcher.
        shadowOf(launcher.getApplication()).denyPermissions(FIVE);
        IxnevioPermissionActivity refused = launch();
        answer(refused, shadowOf(refused).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue("cancelling settings ends the game", refused.isFinishing());
    }

    @Test
    public void debugScreenShowsEightButtonsThatRunTheirCalls() {
        assertNull("release shows no test screen", Harness.game().findViewById(R.id.login));
        // CMODE is read from the application meta-data, so it is set on the package info before
        // the second activity is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.ixnevio.gamecenter")
                .applicationInfo.metaData.putString("CMODE", "debug");
        GameCenterActivity game = Harness.game();
        int[] ids = { R.id.dynamicupdatezip, R.id.updatedownzip, R.id.server, R.id.login, R.id.quickLogin,
                R.id.accountcenter, R.id.payment, R.id.entergame };
        for (int id : ids) {
            assertTrue(game.findViewById(id).isShown());
        }
        // Drains every start made while the debug screen came up, so the next start read is the
        // one from the click.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        game.findViewById(R.id.login).performClick();
        assertEquals("com.dordetor.softstarsdk.sdk_login", Harness.awaitStarted().getComponent().getClassName());
    }

    private static IxnevioPermissionActivity launch() {
        return Robolectric.buildActivity(IxnevioPermissionActivity.class).setup().get();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(Activity launcher, ShadowActivity.PermissionsRequest request, int each) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, each);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertGameOpened(Activity launcher) {
        // The launcher must both start the game and finish itself.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameCenterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}

/*
 * Robolectric tests of GameCenterActivity's two update paths. In the first, a newer app version
 * leads, after the user agrees, to an APK download and an install intent. In the second, a dynamic
 * resource update downloads a zip, unpacks it and records its hash, and on the next call fetches
 * the full files the zip left out. Both start from Harness.game() and wait on Unity messages,
 * dialogs or started activities; awaitDialog, md5 and text come from ServerListTest.
 */
package com.ixnevio.gamecenter;

import static com.ixnevio.gamecenter.ServerListTest.awaitDialog;
import static com.ixnevio.gamecenter.ServerListTest.md5;
import static com.ixnevio.gamecenter.ServerListTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.ixnevio.backend.Backend;
import com.ixnevio.backend.Game;
import com.ixnevio.gamecenter.DB.DatabaseManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /** A newer version asks for the update, downloads app_url with progress and opens the installer. */
    @Test
    public void newerVersionDownloadsAndOpensInstaller() throws Exception {
        GameCenterActivity game = Harness.game();
        // An installer activity accepting the APK MIME type is registered so the install intent
        // has an activity to resolve to.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addDataType("application/vnd.android.package-archive");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(installer, apk);
        // Installed 1.9 against offered 1.10: first parts 1 and 1 tie, then 10 beats 9, whereas as
        // text "1.10" would sort before "1.9".
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = "1.9";
        Backend.appVersion = "1.10"; // newer: versions compare part by part, as numbers
        AlertDialog ask;
        try {
            game.getServerList();
            ask = awaitDialog("新版本 1.10 已推出，請更新後進入遊戲。");
        } finally {
            // appVersion is static, so it goes back to 1.0 in finally even if the dialog never
            // shows.
            Backend.appVersion = "1.0";
        }
        assertEquals("發現新版本:1.10", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent install = Harness.awaitStarted();
        // The APK is saved under _pvz on shared storage; the intent must point at that file and
        // grant read permission.
        File file = new File(Environment.getExternalStorageDirectory(), "_pvz/update.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Game.files.get("/app/game.apk"), Files.readAllBytes(file.toPath()));
        // The latest dialog is now the download's progress dialog, left at 100 and dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    /** The zip list, its size, download, unzip and record; then the full files the zip left missing. */
    @Test
    public void dynamicUpdateDownloadsUnzipsRecordsThenFetchesMissingFiles() throws Exception {
        GameCenterActivity game = Harness.game();
        File root = new File(game.getFilesDir(), "GameRes");
        game.getDynamicUpdateZip("GameRes");
        // The success body is the resource root with a trailing slash; the total size arrives as
        // its own message.
        assertEquals(root.getPath() + "/", Harness.awaitUnity("get_dynamic_update_success_zip"));
        byte[] zip = Game.files.get("/dyn/zip1/GameRes/GameRes_zip1.zip");
        assertEquals("" + zip.length, Harness.unity("get_dynamic_update_total_size_zip"));
        game.downDynamicUpdateZip();
        Harness.awaitUnity("updatefile_success");
        assertEquals("" + zip.length, Harness.unity("get_dynamic_update_per_zip"));
        assertEquals("GameRes panel zip1\n", text(new File(root, "ui/panel.txt")));
        // The zip's MD5 is stored in the database under the zip's file name.
        assertEquals(md5(zip), DatabaseManager.getInstance(game).SelectHash("GameRes_zip1.zip"));
        assertEquals("1.0", text(new File(Environment.getExternalStorageDirectory(), "zhidian/com.ixnevio.gamecenter/ver.txt")));

        // Cleared so the awaits below see only the second round's messages, not those left by the
        // first.
        UnityPlayer.messages.clear();
        game.getDynamicUpdateZip("GameRes");
        Harness.awaitUnity("get_dynamic_update_success_zip");
        // The second round offers the full files the zip lacked, so the total is the sum of both
        // files' sizes.
        int size = Game.files.get("/dyn/all1/GameRes/base/core.txt").length + Game.files.get("/dyn/all1/GameRes/base/font.txt").length;
        assertEquals("" + size, Harness.unity("get_dynamic_update_total_size_zip"));
        game.downDynamicUpdateZip();
        Harness.awaitUnity("updatefile_success");
        assertEquals("GameRes core all1\n", text(new File(root, "base/core.txt")));
        assertEquals("GameRes font all1\n", text(new File(root, "base/font.txt")));
        // Files unpacked from the zip stay in place.
        assertTrue(new File(root, "ui/panel.txt").exists());

        UnityPlayer.messages.clear();
        // The download list at updatePath is replaced with one pipe-separated row before the third
        // download.
        Files.write(new File(game.updatePath).toPath(), "1|hash|base/core.txt|size|1\n".getBytes("UTF-8"));
        game.downDynamicUpdateZip();
        assertEquals("a list that can't be read fails", "", Harness.awaitUnity("updatefile_failed"));
    }
}

/*
 * Tests how the app fetches resource files and update zips and stores them. Each test serves files
 * by putting them into Game.files under paths tagged with a name unique to the test instance, then
 * drives GameCenterActivity. restore() puts back the backend's default version strings and drops
 * the tagged files, so later tests see the defaults. The awaitDialog, md5, open and text helpers
 * are taken from ServerListTest.
 */
package com.ixnevio.gamecenter;

import static com.ixnevio.gamecenter.ServerListTest.awaitDialog;
import static com.ixnevio.gamecenter.ServerListTest.md5;
import static com.ixnevio.gamecenter.ServerListTest.open;
import static com.ixnevio.gamecenter.ServerListTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.dordetor.softstarsdk.sdk_login;
import com.ixnevio.backend.Backend;
import com.ixnevio.backend.Game;
import com.ixnevio.gamecenter.DB.DatabaseManager;
import com.ixnevio.gamecenter.utl.ZipUtl;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceRulesTest {
    /**
     * nanoTime gives each test instance its own tag, which keeps served paths and stored files
     * apart between tests.
     */
    private final String v = "t" + System.nanoTime();

    @After
    public void restore() {
        Backend.appVersion = "1.0";
        Backend.resVersion = "1";
        Backend.zipVersion = "zip1";
        Backend.zipAllVersion = "all1";
        Game.files.keySet().removeIf(k -> k.contains(v));
    }

    /** res_version picks this version's segment; a later run keeps files whose hash holds, fetches changed and missing ones. */
    @Test
    public void resourceListKeepsCurrentFilesAndFetchesChangedOrMissing() throws Exception {
        // With app version 0.9 the x_1.0 segment is passed over, so resources come from the folder
        // named v.
        Backend.appVersion = "0.9";
        Backend.resVersion = "x_1.0|" + v;
        serve("/res/" + v + "/a.txt", "A1");
        serve("/res/" + v + "/b.txt", "B1");
        serve("/res/" + v + "/c.txt", "C1");
        GameCenterActivity game = Harness.game();
        game.getServerList();
        // Waits for the login screen, which is opened once the resource files are in place.
        open(sdk_login.class);
        File root = new File(Environment.getExternalStorageDirectory(), "ixnevio/com.ixnevio.gamecenter");
        assertEquals("A1B1C1", text(new File(root, "a.txt")) + text(new File(root, "b.txt")) + text(new File(root, "c.txt")));

        // The local a.txt changes but the server's copy does not; it stays "kept", so the
        // comparison uses the stored hash, not the file on disk.
        Files.write(new File(root, "a.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        serve("/res/" + v + "/b.txt", "B2");
        new File(root, "c.txt").delete();
        game.getServerList();
        open(sdk_login.class);
        assertEquals("keptB2C1", text(new File(root, "a.txt")) + text(new File(root, "b.txt")) + text(new File(root, "c.txt")));
        // The stored hash of b.txt follows the new download.
        assertEquals(md5("B2".getBytes(StandardCharsets.UTF_8)), DatabaseManager.getInstance(game).SelectHash("b.txt"));
        assertEquals("lang.txt copied on the first run stays", "8d3b7cfbb18c37d164829e4b434b4ec1",
                DatabaseManager.getInstance(game).SelectHash("lang.txt"));
    }

    /** A listed name that leads out of the resource folder, and a zip entry that does, are refused. */
    @Test
    public void namesEscapingTheirFolderAreRefused() throws Exception {
        Backend.resVersion = v;
        // The two ../ steps would place the file outside the resource root.
        serve("/res/" + v + "/../../" + v + ".txt", "evil");
        GameCenterActivity game = Harness.game();
        game.getServerList();
        // The refused list ends in the network error dialog, and the login screen is never
        // started.
        awaitDialog("網路連接錯誤，請連接網路後繼續！");
        File root = new File(Environment.getExternalStorageDirectory(), "ixnevio/com.ixnevio.gamecenter");
        assertFalse(new File(root, "../../" + v + ".txt").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unzip/in");
        dir.mkdirs();
        File zip = new File(dir.getParentFile(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../" + v + ".txt"));
            out.write(1);
        }
        // unZip returns false for an entry whose name climbs out of the target folder, and writes
        // nothing next to that folder.
        assertFalse(ZipUtl.unZip(zip.getPath(), dir.getPath() + "/"));
        assertFalse(new File(dir.getParentFile(), v + ".txt").exists());
    }

    /** zip_version picks this version's segment (not the first); the dynamic URL comes from LOGIN_THREE. */
    @Test
    public void zipVersionPicksThisVersionAndUrlSwapsLoginThree() throws Exception {
        Backend.appVersion = "0.9";
        Backend.zipVersion = "zX";
        // With app version 0.9 the middle segment, v, is chosen over both aX_1.0 and all1.
        Backend.zipAllVersion = "aX_1.0|" + v + "|all1";
        serve("/dyn/" + v + "/GameRes/m.zip", "twelve bytes");
        GameCenterActivity game = Harness.game();
        game.getDynamicUpdateZip("GameRes");
        Harness.awaitUnity("get_dynamic_update_success_zip");
        // The served file holds "twelve bytes", 6 + 1 + 5 = 12 bytes, which is the total size
        // reported.
        assertEquals("12", Harness.unity("get_dynamic_update_total_size_zip"));

        // Only the LoginThree path segment is swapped; the same word in the query stays. A URL
        // without that segment gives an empty string.
        assertEquals("http://game.example/zipUpdate?a=LoginThree",
                game.serverlistToDynamicUrl("http://game.example/LoginThree?a=LoginThree", "LoginThree", "zipUpdate"));
        assertEquals("", game.serverlistToDynamicUrl("http://game.example/list", "LoginThree", "zipUpdate"));
    }

    /** A saved start resumes the zip download with a Range from there; a start at or past the size restarts at 0. */
    @Test
    public void resumedDownloadStartsAtTheSavedOffset() throws Exception {
        GameCenterActivity game = Harness.game();
        File root = new File(game.getFilesDir(), "GameRes");
        game.getDynamicUpdateZip("GameRes");
        Harness.awaitUnity("get_dynamic_update_success_zip");
        // The default zip version, zip1, names the full zip the backend serves.
        byte[] zip = Game.files.get("/dyn/zip1/GameRes/GameRes_zip1.zip");
        File local = new File(root, "GameRes_zip1.zip");
        // A 100-byte local head plus a saved offset of 100 make the next download fetch bytes from
        // 100 onward and append them.
        byte[] head = new byte[100];
        Arrays.fill(head, (byte) 'x');
        Files.write(local.toPath(), head);
        Files.write(new File(root, "randomAccessFile.txt").toPath(), "100".getBytes(StandardCharsets.UTF_8));
        game.downDynamicUpdateZip();
        // The joined file is expected to fail, yet its tail must still match the served zip from
        // byte 100.
        Harness.awaitUnity("updatefile_failed");
        byte[] got = Files.readAllBytes(local.toPath());
        assertArrayEquals(head, Arrays.copyOf(got, 100));
        assertArrayEquals(Arrays.copyOfRange(zip, 100, zip.length), Arrays.copyOfRange(got, 100, got.length));
        // Progress is reported as the full length, counting the 100 bytes already held.
        assertEquals("" + zip.length, Harness.unity("get_dynamic_update_per_zip"));

        UnityPlayer.messages.clear();
        // An offset equal to the zip's length is not resumed: the download restarts at 0,
        // succeeds, and the saved offset is reset to 0.
        Files.write(new File(root, "randomAccessFile.txt").toPath(), ("" + zip.length).getBytes(StandardCharsets.UTF_8));
        game.downDynamicUpdateZip();
        Harness.awaitUnity("updatefile_success");
        assertArrayEquals(zip, Files.readAllBytes(local.toPath()));
        assertEquals("0", text(new File(root, "randomAccessFile.txt")));
    }

    /**
     * Adds the bytes served at that path, or replaces them.
     */
    private static void serve(String path, String text) {
        Game.files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }
}

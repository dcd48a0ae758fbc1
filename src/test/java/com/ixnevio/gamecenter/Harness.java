package com.ixnevio.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.ixnevio.backend.Backend;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the tests share: the servers' stand-in, the game activity as the launcher opens it, and waiting for answers. */
public final class Harness {
    private Harness() {
    }

    /** Starts the stand-in, mounts shared storage and forgets earlier Unity messages. */
    public static void setUp() {
        Backend.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UnityPlayer.messages.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f3a9c1e7b2d4680"); // the phone's
    }

    /** GameCenterActivity created as IxnevioPermissionActivity opens it. */
    public static GameCenterActivity game() {
        setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameCenterActivity.class);
        return Robolectric.buildActivity(GameCenterActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; Unity got " + UnityPlayer.messages);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The body of the last message with that head that reached Unity, or null. */
    public static String unity(String head) {
        String body = null;
        for (String message : new ArrayList<>(UnityPlayer.messages)) {
            try {
                JSONObject json = new JSONObject(message);
                if (head.equals(json.getString("head"))) {
                    body = json.optString("body", "");
                }
            } catch (Exception ignored) {
            }
        }
        return body;
    }

    /** Waits for a message with that head and gives its body. */
    public static String awaitUnity(String head) {
        waitFor(head, () -> unity(head) != null);
        return unity(head);
    }

    /** Waits for the next activity the app starts. */
    public static Intent awaitStarted() {
        Intent[] next = new Intent[1];
        waitFor("a started activity", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}

package com.ixnevio.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.ixnevio.backend.Backend;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: plays Unity's part and the phone user's, no more. It starts the server stand-in, launches the
 * app, answers the first-run notice and the permission request as the user, reaches GameCenterActivity,
 * makes the bridge calls named in -Dcalls as Unity does (by name; "name:arg1:arg2" gives string or number
 * arguments), waits for their answers (at most -Dwait seconds each, 30 by default) and prints what reached
 * Unity and the screen on top.
 *
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=getPlatform,getServerList
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<Intent> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Backend.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's shared storage

        IxnevioPermissionActivity launcher = Robolectric.buildActivity(IxnevioPermissionActivity.class).setup().get();
        pressPositive(ShadowDialog.getLatestDialog()); // the first-run notice
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        if (request != null) { // the system's permission prompt: the user allows all
            shadowOf(launcher.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        collectStarted();
        Intent intent = null;
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(GameCenterActivity.class.getName())) {
                intent = i;
            }
        }
        if (intent == null) {
            throw new AssertionError("the launcher did not open GameCenterActivity: " + started);
        }
        started.clear();
        GameCenterActivity game = Robolectric.buildActivity(GameCenterActivity.class, intent).setup().get();

        for (String call : System.getProperty("calls", "").split(",")) {
            if (!call.trim().isEmpty()) {
                call(game, call.trim());
            }
        }

        System.out.println("== reached Unity:");
        for (String message : new ArrayList<>(UnityPlayer.messages)) {
            System.out.println("   " + message);
        }
        Intent top = started.isEmpty() ? intent : started.get(started.size() - 1);
        System.out.println("== screen on top: "
                + (top.getComponent() != null ? top.getComponent().getClassName() : top.getAction()));
    }

    /** One bridge call as Unity makes it, then the main looper idled until something answers (bounded). */
    private void call(GameCenterActivity game, String call) throws Exception {
        String[] parts = call.split(":");
        Method method = null;
        for (Method m : GameCenterActivity.class.getMethods()) {
            if (m.getName().equals(parts[0]) && m.getParameterCount() == parts.length - 1) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no bridge call " + parts[0] + " with " + (parts.length - 1) + " arguments");
        }
        Object[] args = new Object[parts.length - 1];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            args[i] = type == int.class ? (Object) Integer.parseInt(parts[i + 1]) : parts[i + 1];
        }
        int messages = UnityPlayer.messages.size();
        int screens = started.size();
        System.out.println("== Unity calls " + call);
        method.invoke(game, args);

        int settle = -1; // once something answered, 1 s more for what follows it
        for (int i = 0; i < Integer.getInteger("wait", 30) * 20 && settle != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            collectStarted();
            if (settle < 0 && (UnityPlayer.messages.size() > messages || started.size() > screens)) {
                settle = 20;
            }
            if (settle > 0) {
                settle--;
            }
            Thread.sleep(50);
        }
    }

    /** Adds the activities started since the last look to started, oldest first. */
    private void collectStarted() {
        List<Intent> batch = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            batch.add(0, next); // Robolectric hands out the newest first
        }
        started.addAll(batch);
    }

    /** The user presses a showing dialog's positive button. */
    private static void pressPositive(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            Button ok = ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            ok.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

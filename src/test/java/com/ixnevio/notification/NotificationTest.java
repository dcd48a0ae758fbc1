/*
 * Robolectric tests of the game's notifications. It covers pushes delivered through OnlineService
 * after udpPush, alarm broadcasts that notify only when the app is not in front, and stored pushes
 * replayed or armed again on boot. The ActivityManager shadow is set to report whether the game is
 * in front, and notifications() reads back everything NotificationManager posted.
 */
package com.ixnevio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixnevio.android.service.OnlineService;
import com.ixnevio.gamecenter.GameCenterActivity;
import com.ixnevio.gamecenter.Harness;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void udpPushShowsEachPushAsNotification() throws Exception {
        GameCenterActivity game = Harness.game();
        game.udpPush("127.0.0.1", "9100", "player7");
        Intent[] started = new Intent[1];
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and started by hand.
        Harness.waitFor("OnlineService started", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        ServiceController<OnlineService> service = Robolectric.buildService(OnlineService.class, started[0]).create().startCommand(0, 1);
        try {
            // Each poll sends another push for player7; the wait ends only when the answer
            // contains a quoted 1.
            Harness.waitFor("registration", () -> push("player7", "Castle%20ready").contains("\"1\""));
            Harness.waitFor("the notification", () -> notifications().size() == 1);
            Notification shown = notifications().get(0);
            assertEquals("Demo Game", shown.extras.getString(Notification.EXTRA_TITLE));
            // The %20 in the pushed content arrives decoded as a space.
            assertEquals("Castle ready", shown.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(GameCenterActivity.class.getName(),
                    shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            // Destroyed in finally so the service stops even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void alarmNotifiesOnlyWhenGameIsNotInFront() {
        // With the game as the top activity of the app's task, the alarm below must post nothing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the app's own task, as on 5.0+
        task.topActivity = new ComponentName(app, GameCenterActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        alarm("Demo Game", "Harvest done");
        assertEquals("game in front: no notification", 0, notifications().size());

        // Marking the process cached makes the app count as not in front, so the same alarm now
        // posts one notification.
        inBackground();
        alarm("Demo Game", "Harvest done");
        assertEquals(1, notifications().size());
        assertEquals("Harvest done", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void bootSendsPastPushesAndArmsFutureOnes() throws Exception {
        long later = System.currentTimeMillis() + 3600000;
        // Stored pushes are keyed by their due time in milliseconds: one a minute past, one an
        // hour ahead.
        app.getSharedPreferences("ixnevio_push", Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(System.currentTimeMillis() - 60000), "Missed")
                .putString(String.valueOf(later), "Soon").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the past push is shown at boot.
        assertEquals(1, notifications().size());
        assertEquals("Missed", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm armed = alarms.getScheduledAlarms().get(0);
        // The future push is armed at its own time and repeats daily.
        assertEquals(later, armed.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, armed.getIntervalMs());
        assertTrue("stored pushes are taken", SharePreferenceUtl.getKeyValues(app).isEmpty());

        inBackground();
        armed.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // anyMatch is used because the earlier "Missed" notification is still posted.
        assertTrue(notifications().stream().anyMatch(n -> "Soon".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Cached importance is below foreground, so the app is treated as in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void alarm(String title, String content) {
        // Idling the looper lets the receiver handle the broadcast before the caller asserts.
        app.sendBroadcast(new Intent("com.ixnevio.notification").putExtra("title", title).putExtra("content", content));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String push(String user, String content) {
        // Any failure gives "" so waitFor keeps polling instead of throwing; content must already
        // be URL-encoded by the caller.
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://game.example/push?user=" + user + "&content=" + content).openConnection();
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (Exception e) {
            return "";
        }
    }
}

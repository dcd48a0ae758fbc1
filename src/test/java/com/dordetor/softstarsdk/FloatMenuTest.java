/*
 * Robolectric tests for the SDK's push handling and floating menu. create builds the menu through
 * the kit and reads its private easyTouchView field by reflection, and touch and gesture drive the
 * icon with raw screen coordinates. Preferences from Kit.prefs() switch menu entries on and set
 * the badge flag. Harness.awaitStarted supplies the Intent of each page the menu opens.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Kit.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixnevio.gamecenter.Harness;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {
    private FloatMenuView menu;

    private void create(dordetorCoreKit kit) throws Exception {
        kit.createEasyTouchView();
        // The view is private in dordetorCoreKit, so reflection exposes it to the assertions.
        Field field = dordetorCoreKit.class.getDeclaredField("easyTouchView");
        field.setAccessible(true);
        menu = (FloatMenuView) field.get(kit);
    }

    /** A finger at raw (x, y), at (10, 10) inside the icon. */
    private void touch(int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Shifts the local point to (10, 10) while the raw point stays at (x, y): touch(DOWN, 100,
        // 200) offsets by (-90, -190).
        event.offsetLocation(10 - x, 10 - y);
        menu.floatView.dispatchTouchEvent(event);
    }

    /**
     * Sends down, move and up. Equal start and end points make a tap, and the distance moved
     * decides between tap and drag.
     */
    private void gesture(int x, int y, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** Push and the badge: a data push notifies; a notification push also sets hasMessage, which the menu shows. */
    @Test
    public void pushNotifiesAndBadges() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        SDKFirebaseMessagingService push = Robolectric.buildService(SDKFirebaseMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A data-only push with a body shows notification 1 and stores hasMessage as false;
        // reading with a default of true proves the key was written.
        push.onMessageReceived(new RemoteMessage(Map.of("body", "新版本上線"), null));
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("新版本上線", shadowOf(shown).getContentText().toString());
        assertFalse(prefs().getBoolean("hasMessage", true));
        // A notification push reuses id 1, replacing the text, and sets hasMessage to true.
        push.onMessageReceived(new RemoteMessage(Map.of(), "客服已回覆"));
        assertEquals("客服已回覆", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());
        assertTrue(prefs().getBoolean("hasMessage", false));

        // Enables the service entry and stores the character name that the service page receives.
        prefs().edit().putString("Float_Service", "1").putString("Chaname", "hero").commit();
        kit.setServerID("2");
        create(kit);
        assertEquals(View.VISIBLE, menu.badgeView.getVisibility());
        assertEquals("1", menu.badgeView.getText().toString());
        // A tap opens the menu and hides the icon badge. The service entry's own badge, the second
        // child of its parent, stays visible until the entry is clicked.
        gesture(100, 200, 100, 200);
        assertEquals(View.GONE, menu.badgeView.getVisibility());
        View service = menu.menuView.findViewById(1);
        TextView serviceBadge = (TextView) ((ViewGroup) service.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, serviceBadge.getVisibility());
        service.performClick();
        assertEquals(View.GONE, serviceBadge.getVisibility());
        // The service page gets the stored character name and the server id set on the kit as
        // extras.
        Intent page = Harness.awaitStarted();
        assertEquals(sdk_service.class.getName(), page.getComponent().getClassName());
        assertEquals("hero", page.getStringExtra("chaname"));
        assertEquals("2", page.getStringExtra("server_id"));
    }

    /** The floating menu's rules: the tap-or-drag test, the grid of enabled pages, outside touch, edge snapping, show/hide/close. */
    @Test
    public void tapOpensPagesDragSnaps() throws Exception {
        dordetorCoreKit kit = Kit.kit();
        // Four entries are enabled (account, service, news, Hami) and three disabled, so the grid
        // numbers only enabled entries: ids 1 to 4, in the order of pages.
        prefs().edit().putString("Float_Acc", "1").putString("Float_Order", "0").putString("Float_Service", "1")
                .putString("Float_Fans", "0").putString("Float_News", "1").putString("Float_Award", "0")
                .putString("Float_Award_Hami", "1").putString("Guid_0", "g1").commit();
        kit.setServerID("2");
        kit.setChaname("hero");
        create(kit);
        View icon = menu.floatView;
        assertNotNull(icon.getParent());

        Class<?>[] pages = { AccountManager.class, sdk_service.class, NewsPage.class, HamiWebview.class };
        Intent page = null;
        for (int i = 0; i < pages.length; i++) {
            kit.showEasyTouchView();
            gesture(100, 200, 100, 200);
            // While the menu is open the icon is detached. After a click it is reattached but
            // INVISIBLE, and the page starts without a fansflag extra.
            assertTrue(menu.popupWindow.isShowing());
            assertNull(icon.getParent());
            menu.menuView.findViewById(i + 1).performClick();
            assertFalse(menu.popupWindow.isShowing());
            assertNotNull(icon.getParent());
            assertEquals(View.INVISIBLE, icon.getVisibility());
            page = Harness.awaitStarted();
            assertEquals(pages[i].getName(), page.getComponent().getClassName());
            assertFalse(page.hasExtra("fansflag"));
        }
        // The fifth grid cell has no entry and is kept INVISIBLE.
        assertEquals(View.INVISIBLE, menu.menuView.findViewById(5).getVisibility());
        // The Hami page's WebView URL carries Guid_0, the server id and the character name as
        // query parameters.
        WebView hami = (WebView) Kit.view(Kit.open(HamiWebview.class, page), "mWebview");
        assertEquals("https://account-dev.example/ExternalReward/Hami/index/1001?Guid=g1&ServerID=2&ChaID=hero",
                shadowOf(hami).getLastLoadedUrl());

        kit.showEasyTouchView();
        // A 19 px move on each axis still counts as a tap, while the 20 px move further down
        // counts as a drag.
        gesture(100, 200, 119, 181);
        assertTrue("19 px is a tap", menu.popupWindow.isShowing());
        // ACTION_OUTSIDE on the popup's root closes it and reattaches the icon, which stays at
        // (100, 200).
        menu.popupWindow.getContentView().getRootView()
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(menu.popupWindow.isShowing());
        assertNotNull(icon.getParent());
        assertEquals(100, menu.layoutParams.x);
        assertEquals(200, menu.layoutParams.y);

        int w = menu.screenWidth, h = menu.screenHeight;
        gesture(w / 2, h / 2, w / 2 - 20, h / 2);
        assertFalse("20 px is a drag", menu.popupWindow.isShowing());
        // Each row is drop x, drop y, expected x, expected y; the coordinate that does not snap
        // keeps the raw point minus the 10 px finger offset. With w 480 and h 800, the first drop
        // at (120, 300) lands at (0, 290), and the third at (160, 100) lands at (150, 0).
        int[][] drops = { { w / 4, 3 * h / 8, 0, 3 * h / 8 - 10 }, { 3 * w / 4, 5 * h / 8, w, 5 * h / 8 - 10 },
                { w / 3, h / 8, w / 3 - 10, 0 }, { w / 3, 7 * h / 8, w / 3 - 10, h } };
        for (int[] drop : drops) {
            gesture(w / 2, h / 2, drop[0], drop[1]);
            assertEquals(drop[2], menu.layoutParams.x);
            assertEquals(drop[3], menu.layoutParams.y);
        }
        // Idling five seconds runs the posted main-thread work, after which the icon carries a
        // TranslateAnimation.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(menu.floatIcon.getAnimation() instanceof TranslateAnimation);

        // hide sets GONE and show sets VISIBLE without detaching the icon; close detaches it, and
        // create adds a fresh icon.
        kit.hideEasyTouchView();
        assertEquals(View.GONE, icon.getVisibility());
        kit.showEasyTouchView();
        assertEquals(View.VISIBLE, icon.getVisibility());
        kit.closeEasyTouchView();
        assertNull(icon.getParent());
        create(kit);
        assertNotNull(menu.floatView.getParent());
    }
}

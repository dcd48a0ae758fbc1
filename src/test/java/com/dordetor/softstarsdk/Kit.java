package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.ixnevio.gamecenter.BaseMainActivity;
import com.ixnevio.gamecenter.Harness;

import java.lang.reflect.Field;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the SDK tests share: the game's coreKit, the screens it starts, their views and dialogs. */
final class Kit {
    private Kit() {
    }

    /** The coreKit of a GameCenterActivity opened as the launcher opens it. */
    static dordetorCoreKit kit() throws Exception {
        Field field = BaseMainActivity.class.getDeclaredField("coreKit");
        field.setAccessible(true);
        return (dordetorCoreKit) field.get(Harness.game());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0);
    }

    /** The next started activity, which must be of that class, created with the intent it was sent with. */
    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, Harness.awaitStarted());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    static void click(Activity activity, String id) {
        view(activity, id).performClick();
    }

    static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    /** Waits for a MessageDialog other than before and gives its message. */
    static MessageDialog awaitMessage(Dialog before) {
        Harness.waitFor("a message dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof MessageDialog);
        return (MessageDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier("textmessage", "id", dialog.getContext().getPackageName()))).getText().toString();
    }

    /** Quick login through the SDK's screens, as a new player does; gives { account, password }. */
    static String[] quickLogin(dordetorCoreKit kit) {
        kit.sdk_login();
        click(open(sdk_login.class), "btnQuickLogin");
        InstantLogin shown = open(InstantLogin.class);
        String[] account = { text(shown, "showUID"), text(shown, "showPwd") };
        click(shown, "btnSDKLogin");
        Harness.awaitUnity("login_sucess");
        return account;
    }
}

// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is not part of this build).
// It keeps the activity the game runs in and records every message sent to the game's scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** The activity the game runs in; UnityPlayerActivity sets it when it is created. */
    public static Activity currentActivity;

    /** The message argument of each UnitySendMessage call, in order. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /** Sends a message to a method of a game object: printed and kept in {@link #messages}. */
    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage " + obj + "." + method + ": " + msg);
        messages.add(msg);
    }
}

// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the Unity engine is not part of this build).
// The activity the game runs in: when created it becomes UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}

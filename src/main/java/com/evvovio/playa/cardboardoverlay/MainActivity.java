/*
 * Starts the Unity player activity, then has OverlayManager attach its overlay to the activity's
 * content view.
 */
package com.evvovio.playa.cardboardoverlay;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OverlayManager.Init(this);
    }
}

// Stand-in for the Unity engine's UnityPlayerActivity (the engine is not served and not rebuilt
// here): an Activity that sets UnityPlayer's static fields and shows a plain FrameLayout where the
// engine's view would be.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        UnityPlayer.currentContext = this;
        setContentView(new FrameLayout(this));
    }
}

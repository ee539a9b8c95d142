// Stand-in for the Unity engine's UnityPlayer (the engine is not served and not rebuilt here):
// only the two static fields that the project's plug-ins read.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

public class UnityPlayer {
    public static Activity currentActivity;
    public static Context currentContext;
}

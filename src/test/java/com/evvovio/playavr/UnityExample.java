package com.evvovio.playavr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.evvovio.playa.cardboardoverlay.MainActivity;
import com.evvovio.playa.cardboardoverlay.OverlayManager;
import com.evvovio.playa.cardboardoverlay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity scripts' part: starts the app in its host (Robolectric) and calls each plug-in
 * as the scripts would, printing what the calls return or change. One method per plug-in; the
 * README gives the commands and the system properties that they read.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE";
    }

    @Test
    public void app() {
        MainActivity activity = startApp();
        Button button = activity.findViewById(R.id.ButtonVRMode);
        System.out.printf("started: button %s, IsEnable=%s, IsVRModeEnable=%s%n",
                visibility(button), OverlayManager.IsEnable(), OverlayManager.IsVRModeEnable());

        OverlayManager.SetEnableChange(true);
        idle();
        System.out.printf("SetEnableChange(true): button %s, IsEnable=%s%n", visibility(button), OverlayManager.IsEnable());

        button.performClick();
        idle();
        System.out.printf("click: IsVRModeEnable=%s, image ic_vrm_%d%n", OverlayManager.IsVRModeEnable(),
                shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.ic_vrm_1 ? 1 : 0);

        OverlayManager.SetVRMode(false);
        idle();
        System.out.printf("SetVRMode(false): IsVRModeEnable=%s, image ic_vrm_%d%n", OverlayManager.IsVRModeEnable(),
                shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.ic_vrm_1 ? 1 : 0);

        OverlayManager.openApplicationSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.printf("openApplicationSettings: started %s %s%n", intent.getAction(), intent.getDataString());
    }
}

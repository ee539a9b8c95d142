/*
 * Robolectric tests of OverlayManager through MainActivity. Each test first switches
 * change-enabling off by reflection, sets up the activity, drains the main looper so that posted
 * UI work runs, and finds the VR-mode button. The tests check where the button sits and its hidden
 * state and image at start. They also check that clicks toggle VR mode only after changes are
 * enabled, that a mode set before the posted setup has run still takes effect, and which intent
 * opens the application settings.
 */
package com.evvovio.playa.cardboardoverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {
    private MainActivity activity;
    private Button button;

    @Before
    public void start() throws Exception {
        // A new process starts with changes disabled; the test sandbox keeps statics between tests.
        var isVRChangeEnable = OverlayManager.class.getDeclaredField("isVRChangeEnable");
        isVRChangeEnable.setAccessible(true);
        isVRChangeEnable.setBoolean(null, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main looper is paused under Robolectric, so work posted during setup runs only once
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        button = activity.findViewById(R.id.ButtonVRMode);
    }

    @Test
    public void startLaysTheHiddenButtonOverTheEngineViewWithVrOff() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The overlay that holds the button must be the second and last child, which places it
        // above the first.
        assertEquals(2, content.getChildCount());
        assertSame(content.getChildAt(1), button.getParent());
        assertEquals(View.GONE, button.getVisibility());
        assertFalse(OverlayManager.IsVRModeEnable());
        assertFalse(OverlayManager.IsEnable());
        // The drawables are compared by the resource they were created from, because each lookup
        // gives a different instance.
        assertEquals(shadowOf(activity.getDrawable(R.drawable.ic_vrm_0)).getCreatedFromResId(),
                shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void enabledClickTogglesVrModeAndItsImage() {
        // start() left changes disabled, so this click must leave VR mode off.
        button.performClick();
        assertFalse("a click is ignored while changes are disabled", OverlayManager.IsVRModeEnable());

        OverlayManager.SetEnableChange(true);
        // Idled so that any UI work posted by SetEnableChange has run before the visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(OverlayManager.IsEnable());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OverlayManager.IsVRModeEnable());
        assertEquals(R.drawable.ic_vrm_1, shadowOf(button.getBackground()).getCreatedFromResId());

        // Switching off in code rather than by a click must also bring back the off image.
        OverlayManager.SetVRMode(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(OverlayManager.IsVRModeEnable());
        assertEquals(R.drawable.ic_vrm_0, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void vrModeSetBeforeInitsPostedSetupRanTakesEffectOnceItRuns() throws Exception {
        // A new process has no button until the setup that Init posts from another thread has run.
        var buttonVRMode = OverlayManager.class.getDeclaredField("buttonVRMode");
        buttonVRMode.setAccessible(true);
        // Cleared so that Init has to create the button again, as it would in a new process.
        buttonVRMode.set(null, null);
        // Init is called off the main thread, and join makes sure it has finished posting before
        // SetVRMode is called. The posted setup still waits for the looper to be idled.
        Thread unity = new Thread(() -> OverlayManager.Init(activity));
        unity.start();
        unity.join();
        OverlayManager.SetVRMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OverlayManager.IsVRModeEnable());
        // Reads the button that Init's setup stored in the static field, not the one found in
        // start().
        assertEquals(R.drawable.ic_vrm_1,
                shadowOf(((Button) buttonVRMode.get(null)).getBackground()).getCreatedFromResId());
    }

    @Test
    public void openApplicationSettingsStartsTheDetailsSettingsOfThePackage() {
        OverlayManager.openApplicationSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's package, so the settings screen opens on the app's
        // details.
        assertEquals("package:com.evvovio.playavr", intent.getDataString());
    }
}

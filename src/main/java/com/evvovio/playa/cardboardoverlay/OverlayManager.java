/*
 * Puts a native VR-mode toggle button over a Unity activity and keeps its look in line with two
 * static flags. Init stores the activity and, on the UI thread, inflates the overlay layout into
 * the activity's content FrameLayout and wires up the button. SetEnableChange, SetVRMode and
 * button clicks change the flags, and UpdateVRModeButton then repaints the button on the UI
 * thread; the getters read the flags back. Init must run before any setter or
 * openApplicationSettings, because they use the activity it stores.
 */
package com.evvovio.playa.cardboardoverlay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Formatter;

public final class OverlayManager
{
    /**
     * Init sets this to false, so true is only seen through IsVRModeEnable before Init is called.
     */
    private static boolean isVRModeEnable = true;
    /**
     * Starts false, so the button stays hidden and clicks are ignored until SetEnableChange(true).
     */
    private static boolean isVRChangeEnable;
    private static Activity unityActivity;
    private static FrameLayout unityLayout;
    private static View overlayView;
    private static Button buttonVRMode;
    private static Drawable imageVRModeOn;
    private static Drawable imageVRModeOff;


    /**
     * Opens the system app-details screen for the fixed package name in the URI, through the
     * activity stored by Init.
     */
    public static void openApplicationSettings()
    {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", "com.evvovio.playavr", null);
        appSettingsIntent.setData(uri);

        unityActivity.startActivity(appSettingsIntent);
    }
    public static void Init(Activity activity)
    {
        // Set at once on the calling thread, so the mode reads as off even before the UI-thread
        // setup below has run.
        isVRModeEnable = false;
        unityActivity = activity;

        // Views must be inflated and added on the UI thread; Init returns before this runs.
        unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View viewRoot = unityActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                LogT("OverlayManager.Init UNITY_VIEW_CLASS=%s", viewRoot == null ? "NULL" : viewRoot.getClass().getCanonicalName());
                if (viewRoot == null)
                    return;

                try
                {
                    // A content view that is not a FrameLayout throws here, and the catch below
                    // handles it.
                    unityLayout = (FrameLayout) viewRoot;

                    LayoutInflater inflater = unityActivity.getLayoutInflater();
                    if (inflater == null)
                    {
                        LogE("OverlayManager.Show.ERROR: Can't Get Unity LayoutInflater for overlay");
                        // After any failed step buttonVRMode stays null, so later updates do
                        // nothing.
                        unityLayout = null;
                        return;
                    }

                    // Inflated with no parent, so addView below gives it the container's default
                    // layout params.
                    overlayView = inflater.inflate(R.layout.overlay, null);
                    if (overlayView == null)
                    {
                        LogE("OverlayManager.Show.ERROR: Can't get overlay");
                        unityLayout = null;
                        return;
                    }

                    unityLayout.addView(overlayView);

                    imageVRModeOff = unityActivity.getResources().getDrawable(R.drawable.ic_vrm_0, null);
                    imageVRModeOn = unityActivity.getResources().getDrawable(R.drawable.ic_vrm_1, null);

                    buttonVRMode = overlayView.findViewById(R.id.ButtonVRMode);
                    buttonVRMode.setOnClickListener(OnClick_VRM);
                    // Applies flag values set before this setup ran, for example a SetVRMode call
                    // made right after Init.
                    UpdateVRModeButton();
                }
                catch (Exception exc)
                {
                    LogE("OverlayManager.Init.ERROR: %s", exc.toString());
                    unityLayout = null;
                }
            }
        });
    }

    /**
     * Controls both the button's visibility and whether clicks may toggle the mode.
     */
    public static void SetEnableChange(boolean enable)
    {
        isVRChangeEnable = enable;
        UpdateVRModeButton();
    }
    public static void SetVRMode(boolean enable)
    {
        isVRModeEnable = enable;
        UpdateVRModeButton();
    }

    /**
     * Posted to the UI thread so Unity can call the public setters from any thread. Until Init's
     * setup has made the button, there is nothing to update: that setup shows the state set so far.
     */
    private static void UpdateVRModeButton()
    {
        unityActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (buttonVRMode == null)
                    return;
                buttonVRMode.setBackground(isVRModeEnable ? imageVRModeOn : imageVRModeOff);
                buttonVRMode.setVisibility(isVRChangeEnable ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Reports whether changing the mode is allowed, not whether the mode is on.
     */
    public static boolean IsEnable()
    {
        return isVRChangeEnable;
    }
    public static boolean IsVRModeEnable()
    {
        return isVRModeEnable;
    }



    /**
     * Toggles the mode only while changing is allowed; no one is called back, so the new value is
     * seen only through IsVRModeEnable.
     */
    private static View.OnClickListener OnClick_VRM = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (!isVRChangeEnable)
                return;
            isVRModeEnable = !isVRModeEnable;
            UpdateVRModeButton();
        }
    };


    private static void LogT(String msg) {
        Log.d("Unity", msg);
    }
    /**
     * Uses msg as a java.util.Formatter pattern, so a literal percent sign in it must be written
     * as %%.
     */
    private static void LogT(String msg, Object... args) {
        Formatter formatter = new Formatter();
        formatter.format(msg, args);
        Log.d("Unity", formatter.toString());
    }
    private static void LogE(String msg) {
        Log.e("Unity", msg);
    }
    private static void LogE(String msg, Object... args) {
        Formatter formatter = new Formatter();
        formatter.format(msg, args);
        Log.e("Unity", formatter.toString());
    }
}

package com.evvovio.playavr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.evvovio.playa.cardboardoverlay.MainActivity;
import com.evvovio.playa.cardboardoverlay.OverlayManager;
import com.evvovio.playa.cardboardoverlay.R;
import com.evvovio.playavr.plugin.Manager;
import com.evvovio.playavr.plugin.ManagerHost;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * -Dstart=JSON (one DependencyData for startDownload) or -Dqueue=JSON ({"Dependencies": [...]}
     * for enqueueDownloads); -Dslots (2).
     */
    @Test
    public void downloadManager() throws Exception {
        startApp();
        var folder = Files.createTempDirectory("ndm");
        var manager = new Manager();
        manager.init(folder.resolve("db/dependencies.json").toString(), folder.resolve("downloads").toString(),
                Integer.getInteger("slots", 2), 30, 30);
        ManagerHost.connect();
        System.out.println("init: downloads go to " + folder.resolve("downloads"));

        List<String> ids = new ArrayList<>();
        if (System.getProperty("start") != null) {
            manager.startDownload(System.getProperty("start"));
            ids.add(new JSONObject(System.getProperty("start")).getString("Id"));
        } else {
            manager.enqueueDownloads(System.getProperty("queue"));
            JSONArray list = new JSONObject(System.getProperty("queue")).getJSONArray("Dependencies");
            for (int i = 0; i < list.length(); i++) {
                ids.add(list.getJSONObject(i).getString("Id"));
            }
        }
        for (String id : ids) {
            long[] state = manager.getDownloadState(id);
            while (state[0] != 3 && state[0] != 4) {
                System.out.printf("getDownloadState(%s): {%d, %d}%n", id, state[0], state[1]);
                Thread.sleep(500);
                state = manager.getDownloadState(id);
            }
            System.out.printf("getDownloadState(%s): {%d, %d}%n", id, state[0], state[1]);
            System.out.printf("getDownload(%s): %s%n", id, manager.getDownload(id));
        }
    }
}

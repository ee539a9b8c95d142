package com.evvovio.playavr.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the system's part that Robolectric only records: builds ManagerService with the intent
 * that Manager started it with and hands its binder to the connection that Manager bound with.
 */
public class ManagerHost {
    public static ManagerService connect() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = shadowOf(app).getNextStartedService();
        ManagerService service = Robolectric.buildService(ManagerService.class, start).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceConnected(new ComponentName(app, ManagerService.class), service.onBind(start));
        return service;
    }
}

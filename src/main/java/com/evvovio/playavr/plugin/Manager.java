/*
 * Client that a Unity scene uses to drive the download service from ordinary Java calls. The first
 * public call starts ManagerService if it is not running, with the init parameters as intent
 * extras, and then binds to it; binding completes later, so calls made before the connection
 * arrives are dropped or return fallback values. Once connected, the ServiceConnection stores the
 * IManagerService, marks the state Connected and pushes the stored parameters again through init.
 * Every public method goes through checkManagerState, and remote failures are logged rather than
 * thrown. A disconnect resets the state so the next call binds again.
 */
package com.evvovio.playavr.plugin;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evvovio.playavr.plugin.constant.IntentExtra;
import com.evvovio.playavr.plugin.data.ManagerParamsData;
import com.evvovio.playavr.plugin.type.ManagerState;
import com.evvovio.playavr.plugin.utility.Logger;
import com.unity3d.player.UnityPlayer;

public final class Manager {
    public static final String TAG = "NDM::Manager";

    public Manager() {
        Logger.logWarning(TAG, "Manager.Manager");
        // The context is read once from UnityPlayer at construction and used for every later
        // start, bind and unbind, so the Unity player must already have set it.
        this.currentContext = UnityPlayer.currentContext;
    }

    private final Context currentContext;

    private ManagerParamsData managerParamsData;
    /**
     * Written by the connection callbacks and read by the public methods, which may run on a
     * different thread; volatile makes each side see the other's latest value.
     */
    private volatile ManagerState managerState = ManagerState.Disconnected;

    public void init(String databasePath, String downloadPath, int downloadSlots, int streamReadTimeout, int httpClientTimeout) {
        Logger.logWarning(TAG, "Manager.init");
        // The parameters are stored before checkManagerState, because the first call starts the
        // service and copies these values into the start intent. init therefore has to come before
        // any other method.
        this.managerParamsData = new ManagerParamsData(
                databasePath,
                downloadPath,
                downloadSlots,
                streamReadTimeout,
                httpClientTimeout);
        // Binding is asynchronous, so on the first call this returns false. The service then gets
        // the parameters from the start intent extras, and over the binder once connected, which
        // also reaches a service that an earlier Manager started.
        if (this.checkManagerState()) {
            this.initManagerService();
        }
    }


    /**
     * Null until onServiceConnected and reset to null on disconnect; the public methods only touch
     * it after checkManagerState reports Connected.
     */
    private volatile IManagerService managerService;

    /**
     * When not yet connected the request is not queued: it is dropped, and only the connection
     * attempt started by checkManagerState remains.
     */
    public void startDownload(String json) {
        if (this.checkManagerState()) {
            try {
                this.managerService.startDownload(json);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    public void stopDownload(String id) {
        if (this.checkManagerState()) {
            try {
                this.managerService.stopDownload(id);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    public void deleteDownload(String id) {
        if (this.checkManagerState()) {
            try {
                this.managerService.deleteDownload(id);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    /**
     * Returns null both when not connected and when the remote call fails, the same value the
     * service may return itself.
     */
    public String getDownload(String id) {
        if (this.checkManagerState()) {
            try {
                return this.managerService.getDownload(id);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Gives {-1, 0} when not connected or when the remote call fails; a successful call passes the
     * service's array through unchanged.
     */
    public long[] getDownloadState(String id) {
        if (this.checkManagerState()) {
            try {
                return this.managerService.getDownloadState(id);
            } catch (Exception e) {
                Logger.logException(TAG, e);
                return new long[] { -1, 0 };
            }
        }
        return new long[] { -1, 0 };
    }

    public void enqueueDownloads(String json) {
        if (this.checkManagerState()) {
            try {
                this.managerService.enqueueDownloads(json);
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    public void dequeueDownloads() {
        if (this.checkManagerState()) {
            try {
                this.managerService.dequeueDownloads();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }


    /**
     * Needs managerService and managerParamsData to be set; it is called from init only after
     * Connected and from onServiceConnected only when parameters exist.
     */
    private void initManagerService() {
        try {
            managerService.init(
                    this.managerParamsData.DatabasePath,
                    this.managerParamsData.DownloadPath,
                    this.managerParamsData.DownloadSlots,
                    this.managerParamsData.StreamReadTimeout,
                    this.managerParamsData.HttpClientTimeout);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    // Starts connecting when disconnected; true only once the service is bound.
    private boolean checkManagerState() {
        // Moving to Connecting before starting the service means calls made while the bind is
        // pending see a state other than Disconnected, so they neither start nor bind a second
        // time.
        if (this.managerState == ManagerState.Disconnected) {
            this.managerState = ManagerState.Connecting;
            this.runManagerService();
        }
        return this.managerState == ManagerState.Connected;
    }

    private boolean isManagerServiceRunning() {
        // Scans the running services for ManagerService's class name only, so a service of that
        // name is counted whatever process it runs in.
        ActivityManager manager = this.currentContext.getSystemService(ActivityManager.class);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ManagerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void runManagerService() {
        Logger.logWarning(TAG, "Manager.runManagerService");
        // The service is started with extras only when it is not already running; a running
        // instance gets this Manager's parameters over the binder once connected.
        if (!this.isManagerServiceRunning()) {
            Intent startIntent = new Intent(this.currentContext, ManagerService.class);
            startIntent.putExtra(IntentExtra.ACTION, IntentExtra.ACTION_START);
            startIntent.putExtra(IntentExtra.DATABASE_PATH, this.managerParamsData.DatabasePath);
            startIntent.putExtra(IntentExtra.DOWNLOAD_PATH, this.managerParamsData.DownloadPath);
            startIntent.putExtra(IntentExtra.DOWNLOAD_SLOTS, this.managerParamsData.DownloadSlots);
            startIntent.putExtra(IntentExtra.STREAM_READ_TIMEOUT, this.managerParamsData.StreamReadTimeout);
            startIntent.putExtra(IntentExtra.HTTP_CLIENT_TIMEOUT, this.managerParamsData.HttpClientTimeout);
            this.currentContext.startService(startIntent);
        }

        Intent intent = new Intent(this.currentContext, ManagerService.class);
        // Flags 0 omit BIND_AUTO_CREATE, so the bind only connects to a service that is already
        // running; that is why startService is called first when the scan found none.
        this.currentContext.bindService(intent, this.connection, 0);
    }


    /**
     * Owns the connection lifecycle: it is the only place that sets Connected, and every callback
     * that ends the connection resets the state to Disconnected.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                Logger.logWarning(TAG, "ServiceConnection.onServiceConnected");
                managerService = IManagerService.Stub.asInterface(service);
                managerState = ManagerState.Connected;
                // Parameters may be null here if a public method other than init triggered the
                // bind before init ran; then the service is left with whatever it already has.
                if (managerParamsData != null) {
                    initManagerService();
                }
            } catch (Exception e) {
                // Resetting to Disconnected lets the next public call start a fresh bind instead
                // of staying in Connected with an unusable service.
                Logger.logException(TAG, e);
                managerService = null;
                managerState = ManagerState.Disconnected;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.logWarning(TAG, "ServiceConnection.onServiceDisconnected");
            managerService = null;
            managerState = ManagerState.Disconnected;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Logger.logWarning(TAG, "ServiceConnection.onBindingDied");
            // Unbinds this connection before resetting the state, so the next public call binds
            // again from scratch.
            currentContext.unbindService(this);
            managerService = null;
            managerState = ManagerState.Disconnected;
        }
    };
}

/*
 * Runs a download manager as an Android service: started or loaded downloads sit in a map keyed by
 * id, pending ones wait in a queue, and a loop that runs once a second moves queued entries into
 * the map and starts them while fewer than the slot limit are downloading. Callers reach it
 * through the bound binder or through start intents. init must run before start, since loading,
 * saving and downloads read the paths, slot count and HTTP client that init sets. The map is
 * written as JSON to the database path whenever a save is flagged. While anything downloads, the
 * service stays in the foreground with an ongoing notification and a partial wake lock.
 */
package com.evvovio.playavr.plugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evvovio.playavr.plugin.async.Task;
import com.evvovio.playavr.plugin.constant.IntentExtra;
import com.evvovio.playavr.plugin.data.DependencyData;
import com.evvovio.playavr.plugin.data.DependencyDataList;
import com.evvovio.playavr.plugin.data.DownloadData;
import com.evvovio.playavr.plugin.data.ManagerParamsData;
import com.evvovio.playavr.plugin.http.HttpClient;
import com.evvovio.playavr.plugin.type.State;
import com.evvovio.playavr.plugin.utility.JsonConvert;
import com.evvovio.playavr.plugin.utility.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public final class ManagerService extends Service {
    /**
     * Used as a string channel id through String.valueOf, so the channel id is "1".
     */
    private final int NOTIFICATION_CHANNEL_ID = 1;
    private final int NOTIFICATION_ID = 1;
    /**
     * Both loops use fixed delay, so the real period is this delay plus the time one pass takes.
     */
    private final int NOTIFICATIONS_LOOP_DELAY_MS = 1000;
    private final int MANAGER_LOOP_DELAY_MS = 1000;

    public static final String TAG = "NDM::Service";
    /**
     * Created inside the external cache directory; it keeps the init parameters so the service can
     * rebuild its setup after the system recreates it.
     */
    private final String MANAGER_PARAMS_FILE_NAME = "managerParams.dat";

    @Override
    public IBinder onBind(Intent intent) {
        // Each binder method forwards to the service method of the same name, so bound callers and
        // start intents act on the same map, queue and settings.
        return new IManagerService.Stub() {
            @Override
            public void startDownload(String json)  {
                ManagerService.this.startDownload(json);
            }

            @Override
            public void stopDownload(String id)  {
                ManagerService.this.stopDownload(id);
            }

            @Override
            public void deleteDownload(String id)  {
                ManagerService.this.deleteDownload(id);
            }

            @Override
            public String getDownload(String id)  {
                return ManagerService.this.getDownload(id);
            }

            @Override
            public long[] getDownloadState(String id)  {
                return ManagerService.this.getDownloadState(id);
            }

            @Override
            public void enqueueDownloads(String json)  {
                ManagerService.this.enqueueDownloads(json);
            }

            @Override
            public void dequeueDownloads()  {
                ManagerService.this.dequeueDownloads();
            }

            @Override
            public void init(String databasePath, String downloadPath, int downloadSlots, int streamReadTimeout, int httpClientTimeout)  {
                // Unlike ACTION_START, this path does not call start, so loading the database and
                // the manager loop begin only through a start intent or a sticky restart.
                ManagerService.this.init(databasePath, downloadPath, downloadSlots, streamReadTimeout, httpClientTimeout);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logWarning(TAG, "ManagerService.onStartCommand");

        // A null intent is what the system delivers when it recreates a sticky service after its
        // process was killed; that case is handled in the else branch.
        if (intent != null) {
            String action = intent.getStringExtra(IntentExtra.ACTION);
            if (TextUtils.equals(action, IntentExtra.ACTION_START)) {
                // All five extras must be present, so the default of 0 passed to getIntExtra below
                // is never used.
                if (intent.hasExtra(IntentExtra.DATABASE_PATH) &&
                    intent.hasExtra(IntentExtra.DOWNLOAD_PATH) &&
                    intent.hasExtra(IntentExtra.DOWNLOAD_SLOTS) &&
                    intent.hasExtra(IntentExtra.STREAM_READ_TIMEOUT) &&
                    intent.hasExtra(IntentExtra.HTTP_CLIENT_TIMEOUT)) {
                    Logger.logWarning(TAG, "ManagerService.onStartCommand successfully handled ACTION_START");

                    init(intent.getStringExtra(IntentExtra.DATABASE_PATH),
                        intent.getStringExtra(IntentExtra.DOWNLOAD_PATH),
                        intent.getIntExtra(IntentExtra.DOWNLOAD_SLOTS, 0),
                        intent.getIntExtra(IntentExtra.STREAM_READ_TIMEOUT, 0),
                        intent.getIntExtra(IntentExtra.HTTP_CLIENT_TIMEOUT, 0));

                    // start comes after init because load reads databasePath and the loop reads
                    // downloadSlots.
                    start();
                } else {
                    Logger.logError(TAG, "ManagerService.onStartCommand failed. ACTION_START doesn't have required params");
                    stopSelf();
                }
            } else if (TextUtils.equals(action, IntentExtra.ACTION_RESTART)) {
                // Sent by the alarm from onTaskRemoved. It only logs, so it relies on the fields
                // already set in this instance and does not reload anything.
                Logger.logWarning(TAG, "ManagerService.onStartCommand successfully handled ACTION_RESTART");
            } else if (TextUtils.equals(action, IntentExtra.ACTION_STOP_ALL)) {
                Logger.logWarning(TAG, "ManagerService.onStartCommand successfully handled ACTION_STOP_ALL");
                stopAll();
            } else {
                Logger.logError(TAG, "ManagerService.onStartCommand failed. Unknown action received");
                stopSelf();
            }
        } else {
            // Reads the parameters that the last init saved; without that file there is nothing to
            // rebuild from, so the service stops itself.
            ManagerParamsData params = loadManagerParamsData();
            if (params != null) {
                Logger.logWarning(TAG, "ManagerService.onStartCommand restarted service after crash");

                init(params.DatabasePath,
                    params.DownloadPath,
                    params.DownloadSlots,
                    params.StreamReadTimeout,
                    params.HttpClientTimeout);

                start();
            } else {
                Logger.logError(TAG, "ManagerService.onStartCommand tried to restart service after crash but failed");
                stopSelf();
            }
        }

        // Returned on every path, including after stopSelf, so the system may recreate the service
        // later and deliver a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logWarning(TAG, "ManagerService.onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logWarning(TAG, "ManagerService.onDestroy");
        // Releases the wake lock and stops the notification loop if the service is in the
        // foreground; shutdownNow then interrupts the manager loop.
        stopForegroundService();
        if (managerLoopExecutor != null) {
            managerLoopExecutor.shutdownNow();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logWarning(TAG, "ManagerService.onTaskRemoved");

        // A restart is scheduled only while downloads keep the service in the foreground; when
        // idle, removal of the task is just logged.
        if (isForeground) {
            Logger.logWarning(TAG, "ManagerService.onTaskRemoved. RestartServiceIntent added");

            Intent restartServiceIntent = new Intent(getApplicationContext(), ManagerService.class);
            restartServiceIntent.putExtra(IntentExtra.ACTION, IntentExtra.ACTION_RESTART);
            restartServiceIntent.setPackage(getPackageName());

            // FLAG_ONE_SHOT lets the pending intent be used once, so a later removal creates a
            // fresh one.
            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, flags);

            // Schedule a restart of the service one second after the task is removed
            AlarmManager alarmService = getSystemService(AlarmManager.class);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Counts by scanning the whole map on each call; the manager loop compares the result with
     * downloadSlots, and the notification loop logs it.
     */
    public long getDownloadingDependencyCount() {
        return dependencies.values()
                .stream()
                .filter(x -> x.getState() == State.Downloading)
                .count();
    }

    /**
     * Only one active download per id is allowed: a stored entry that is not downloading is
     * dropped and replaced, while an entry already downloading makes the call return without
     * change. Bad JSON is logged and ignored.
     */
    public void startDownload(String json) {
        try {
            DependencyData dependencyData = JsonConvert.deserializeObject(json, DependencyData.class);

            Dependency dependency = dependencies.get(dependencyData.Id);
            if (dependency != null) {
                if (dependency.getState() != State.Downloading) {
                    Logger.logWarning(TAG, String.format("ManagerService.startDownload previous dependency %s removed", dependencyData.Id));
                    dependencies.remove(dependencyData.Id);
                } else {
                    Logger.logWarning(TAG, String.format("ManagerService.startDownload skipped because dependency %s already downloading", dependencyData.Id));
                    return;
                }
            }

            dependency = new Dependency(this, dependencyData);
            // The state comes from the new Dependency built from the data; only a Downloading
            // result is stored and started. Anything else is dropped without entering the map.
            if (dependency.getState() != State.Downloading) {
                Logger.logWarning(TAG, String.format("ManagerService.startDownload skipped because dependency %s state = %s", dependencyData.Id, dependency.getState().name()));
                return;
            }

            dependencies.put(dependency.getId(), dependency);
            dependency.startDownload();
        } catch (IOException ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Does nothing for an unknown id or an entry that is not downloading; the entry stays in the
     * map after stopping.
     */
    public void stopDownload(String id) {
        Dependency dependency = dependencies.get(id);
        if (dependency != null) {
            if (dependency.getState() != State.Downloading) {
                Logger.logWarning(TAG, String.format("ManagerService.stopDownload skipped because dependency %s state = %s", dependency.getId(), dependency.getState().name()));
                return;
            }

            dependency.stop();
        }
    }
 
    public void deleteDownload(String id) {
        Dependency dependency = dependencies.get(id);
        if (dependency != null) {
            // Stopping first keeps a running download from going on after its entry has left the
            // map.
            if (dependency.getState() == State.Downloading) {
                dependency.stop();
            }

            Logger.log(TAG, String.format("ManagerService.deleteDownload id = %s", id));
            dependencies.remove(id);

            // Only flags the change; the file is written on a later tick of the manager loop.
            setNeedSave();
        }
    }

    /**
     * Returns null both for an unknown id and when serialization fails, so callers cannot tell the
     * two cases apart.
     */
    public String getDownload(String id) {
        try {
            Dependency dependency = dependencies.get(id);
            if (dependency != null) {
                DownloadData data = dependency.downloadData();
                return JsonConvert.serializeObject(data);
            }
        } catch (IOException ex) {
            Logger.logException(TAG, ex);
        }

        return null;
    }

    /**
     * Returns a pair of state ordinal and downloaded size. For example, {-1, 0} means an unknown
     * id or an error. Because the ordinal is sent, reordering the State enum changes the numbers
     * callers receive.
     */
    public long[] getDownloadState(String id) {
        try {
            Dependency dependency = dependencies.get(id);
            if (dependency != null) {
                return new long[] { dependency.getState().ordinal(), dependency.getDownloadedSize() };
            }

            return new long[] { -1, 0 };
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }

        return new long[] { -1, 0 };
    }

    /**
     * Only entries whose state is DownloadQueue are queued. They are not in the map until the loop
     * polls them, so getDownload returns null for them meanwhile. The queue does not check ids, so
     * the same id sent twice is queued twice.
     */
    public void enqueueDownloads(String json) {
        try {
            DependencyDataList list = JsonConvert.deserializeObject(json, DependencyDataList.class);

            Logger.logWarning(TAG, String.format("Manager.queueDownloads %d", list.Dependencies.size()));

            for (DependencyData data : list.Dependencies) {
                if (data.State == State.DownloadQueue) {
                    Dependency dependency = new Dependency(this, data);
                    dependencyQueue.add(dependency);
                } else {
                    Logger.logWarning(TAG, String.format("ManagerService.queueDownloads skipped dependency %s with state = %s", data.Id, data.State.name()));
                }
            }
        } catch (IOException ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Clears only pending entries; downloads already running and entries in the map are untouched.
     */
    public void dequeueDownloads() {
        Logger.logWarning(TAG, String.format("Manager.deleteQueuedDownloads %d", dependencyQueue.size()));
        dependencyQueue.clear();
    }

    /**
     * Timeouts are in seconds, and streamReadTimeout sets both the read and the write timeout. A
     * slot count of 0 means the loop never starts queued entries, since a count of 0 is not less
     * than 0.
     */
    public void init(String databasePath,
        String downloadPath,
        int downloadSlots,
        int streamReadTimeout,
        int httpClientTimeout) {
        Logger.logWarning(TAG, "ManagerService.init");

        this.databasePath = databasePath;
        this.downloadPath = downloadPath;
        this.downloadSlots = downloadSlots;
        this.streamReadTimeout = streamReadTimeout;
        this.httpClientTimeout = httpClientTimeout;

        httpClient = new HttpClient.Builder()
            .connectTimeout(httpClientTimeout, TimeUnit.SECONDS)
            .writeTimeout(streamReadTimeout, TimeUnit.SECONDS)
            .readTimeout(streamReadTimeout, TimeUnit.SECONDS)
            .build();

        // Saved on every init, so a later sticky restart uses the most recent settings.
        saveManagerParamsData();
    }

    /**
     * Stops running downloads and empties the queue, but keeps every entry in the map, so they can
     * still be queried or started again.
     */
    private void stopAll() {
        Logger.log(TAG, "ManagerService.stopAll");

        for (Dependency dependency : dependencies.values()) {
            if (dependency.getState() == State.Downloading) {
                dependency.stop();
            }
        }

        dependencyQueue.clear();
    }

    private void start() {
        Logger.logWarning(TAG, "ManagerService.start");

        // load runs first so the map is filled before the loop counts downloads or writes the
        // file.
        load();
        runManagerLoop();
    }

    private String downloadPath;
    private String databasePath;
    private int downloadSlots;
    private int streamReadTimeout;
    private int httpClientTimeout;
    /**
     * Set by setNeedSave and cleared by saveAsync. The manager loop checks it each tick, so many
     * changes in one second lead to a single write.
     */
    private boolean needSave;
    /**
     * True while a background write is running; it keeps two writes from running at once.
     */
    private boolean isSaving;

    private PowerManager.WakeLock wakeLock;

    private HttpClient httpClient;
    private ScheduledExecutorService managerLoopExecutor;

    public void setNeedSave() {
        needSave = true;
    }

    /**
     * Holds entries that are started, loaded or finished; the queue holds entries not yet moved in
     * by the loop.
     */
    private final Map<String, Dependency> dependencies = new ConcurrentHashMap<>();
    private final Queue<Dependency> dependencyQueue = new ConcurrentLinkedQueue<>();

    /**
     * A missing database file means a first run, and the method returns quietly. Entries saved as
     * Downloading are stopped on load, so no download resumes by itself, and the file is rewritten
     * right away with the stopped states.
     */
    private void load() {
        Logger.logWarning(TAG, "Manager.load");

        File dependenciesFile = new File(databasePath);
        if (!dependenciesFile.exists()) {
            return;
        }

        try {
            DependencyDataList dependenciesData = JsonConvert.deserializeObject(dependenciesFile, DependencyDataList.class);

            for (DependencyData dependencyData : dependenciesData.Dependencies) {
                Dependency dependency = new Dependency(this, dependencyData);
                dependencies.put(dependency.getId(), dependency);

                if (dependency.getState() == State.Downloading) {
                    dependency.stop();
                }
            }

            setNeedSave();
            saveAsync();
        } catch (IOException ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * The snapshot is taken on the calling thread, and needSave is cleared before the background
     * write. A change flagged during the write therefore causes one more save on a later tick.
     */
    private void saveAsync() {
        if (isSaving) return;
        isSaving = true;

        DependencyDataList dependenciesData = new DependencyDataList();
        dependenciesData.Dependencies = dependencies.values()
            .stream()
            .map(x -> x.save())
            .collect(Collectors.toList());

        needSave = false;

        Task.runInNewThread(() -> {
            try {
                File dependenciesFile = new File(databasePath);
                // Creates the parent directories so the first save works when the database folder
                // does not yet exist.
                dependenciesFile.getParentFile().mkdirs();

                JsonConvert.serializeObject(dependenciesFile, dependenciesData);
            } catch (Exception ex) {
                Logger.logException(TAG, ex);
            } finally {
                // Reset in finally, so a failed write does not block later saves.
                isSaving = false;
            }

            return Task.fromResult(null);
        });
    }

    private void runManagerLoop() {
        Logger.logWarning(TAG, "ManagerService.startManagerLoop");
        // Keeps a second ACTION_START or restart from creating a second loop on top of the first.
        if (managerLoopExecutor != null) {
            Logger.logError(TAG, "ManagerService.startManagerLoop skipped because managerLoopExecutor already exists");
            return;
        }

        managerLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        managerLoopExecutor.scheduleWithFixedDelay(() -> {
            long downloadingDependencyCount = getDownloadingDependencyCount();
            // At most one queued entry starts per tick. Example: with 3 slots, 1 downloading and 5
            // queued, filling the two free slots takes two ticks, about two seconds.
            if (downloadingDependencyCount < downloadSlots) {
                Dependency dependency = dependencyQueue.poll();
                if (dependency != null) {
                    Logger.logWarning(TAG, "ManagerService.runManagerLoop start queued dependency");

                    dependencies.put(dependency.getId(), dependency);
                    // queueDownload runs before startDownload, so the entry moves through its
                    // queued step first and is in the map before it starts.
                    dependency.queueDownload();
                    dependency.startDownload();
                }
            }

            if (needSave && !isSaving) {
                saveAsync();
            }

            // Uses the count taken at the start of the tick, so a download started in this pass
            // brings the service into the foreground only on the next tick.
            if (downloadingDependencyCount > 0) {
                startForegroundService();
            } else {
                stopForegroundService();
            }
        }, 0, MANAGER_LOOP_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null when the file is missing or cannot be read; onStartCommand then stops the
     * service.
     */
    private ManagerParamsData loadManagerParamsData() {
        Logger.log(TAG, "Manager.loadManagerParamsData");

        File managerParamsDataFile = new File(getBaseContext().getExternalCacheDir(), MANAGER_PARAMS_FILE_NAME);
        if (!managerParamsDataFile.exists()) {
            return null;
        }

        try {
            return JsonConvert.deserializeObject(managerParamsDataFile, ManagerParamsData.class);
        } catch (IOException ex) {
            Logger.logException(TAG, ex);
        }

        return null;
    }

    private void saveManagerParamsData() {
        Logger.log(TAG, "Manager.saveManagerParamsData");

        ManagerParamsData data = new ManagerParamsData(
            databasePath,
            downloadPath,
            downloadSlots,
            streamReadTimeout,
            httpClientTimeout);

        try {
            File managerParamsDataFile = new File(getBaseContext().getExternalCacheDir(), MANAGER_PARAMS_FILE_NAME);
            managerParamsDataFile.getParentFile().mkdirs();

            JsonConvert.serializeObject(managerParamsDataFile, data);
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    private boolean isForeground;
    /**
     * The isForeground flag makes repeat calls do nothing. The wake lock is taken without a
     * timeout and held until stopForegroundService releases it.
     */
    private void startForegroundService() {
        if (isForeground) return;
        isForeground = true;
        Logger.logWarning(TAG, "ManagerService.startForegroundService");

        startForeground(NOTIFICATION_ID, createNotification(getString(R.string.notification_downloading_files)));

        PowerManager pm = getSystemService(PowerManager.class);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        startNotificationsLoop();
    }

    /**
     * The state is reset before cleanup, and errors are only logged, so one failure does not leave
     * the flag set.
     */
    private void stopForegroundService() {
        if (!isForeground) return;
        isForeground = false;
        Logger.logWarning(TAG, "ManagerService.stopForegroundService");

        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            stopNotificationsLoop();
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    private ScheduledExecutorService notificationsLoopExecutor;
    private void startNotificationsLoop() {
        Logger.logWarning(TAG, "ManagerService.startNotificationLoop");
        // Only logs an existing executor and then replaces it with a new one.
        if (notificationsLoopExecutor != null) Logger.logError(TAG, "ManagerService.startNotificationLoop continued although notificationsLoopExecutor is not null");

        notificationsLoopExecutor = Executors.newSingleThreadScheduledExecutor();
        // Reposts the same text every second. The download count goes only to the log, not into
        // the notification.
        notificationsLoopExecutor.scheduleWithFixedDelay(() -> {
            long downloadingDependencyCount = getDownloadingDependencyCount();
            Logger.log(TAG, String.format("Downloading %d files...", downloadingDependencyCount));

            updateNotification(getString(R.string.notification_downloading_files));
        }, 0, NOTIFICATIONS_LOOP_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void stopNotificationsLoop() {
        Logger.logWarning(TAG, "ManagerService.stopNotificationsLoop");

        if (notificationsLoopExecutor != null) {
            notificationsLoopExecutor.shutdownNow();
            notificationsLoopExecutor = null;
        } else {
            Logger.logError(TAG, "ManagerService.stopNotificationsLoop failed because notificationsLoopExecutor is null");
        }
    }

    private void updateNotification(String text) {
        Notification n = createNotification(text);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Posting with the same id as startForeground replaces the foreground notification instead
        // of adding a new one.
        notificationManager.notify(NOTIFICATION_ID, n);
    }

    private Notification createNotification(String text) {
        // Runs on every build; creating a channel whose id already exists does not add a second
        // channel.
        createNotificationChannel();

        Notification.Builder builder = new Notification.Builder(this, String.valueOf(NOTIFICATION_CHANNEL_ID))
            .setSmallIcon(R.drawable.ic_playa)
            .setColor(getColor(R.color.playa))
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setOngoing(true);

        return builder.build();
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound.
        NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_CHANNEL_ID), getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notification_channel_description));
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}

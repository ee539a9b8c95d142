/*
 * Tracks one downloadable item for ManagerService: it is rebuilt from persisted DependencyData,
 * written back by save, and reported through downloadData. Downloads follow a path of states:
 * queueDownload moves DownloadQueue to Downloading, then startDownload runs downloadAsync on a new
 * thread, which ends in Complete or Error, while stop cancels the running task and returns to
 * Idle. Each state change goes through setState to dependencyChanged, which asks the manager to
 * save when the DelayOperation's tryExecute allows it; queueDownload and stop wrap their changes
 * in delay() and stop() calls on it.
 */
package com.evvovio.playavr.plugin;

import com.evvovio.playavr.plugin.async.CancellationToken;
import com.evvovio.playavr.plugin.async.CancellationTokenSource;
import com.evvovio.playavr.plugin.async.Task;
import com.evvovio.playavr.plugin.data.DependencyData;
import com.evvovio.playavr.plugin.data.DownloadData;
import com.evvovio.playavr.plugin.delegate.IProgress;
import com.evvovio.playavr.plugin.ext.DelayOperation;
import com.evvovio.playavr.plugin.result.ContentResult;
import com.evvovio.playavr.plugin.type.DependencyType;
import com.evvovio.playavr.plugin.type.State;
import com.evvovio.playavr.plugin.utility.ListUtility;
import com.evvovio.playavr.plugin.utility.Logger;
import com.evvovio.playavr.plugin.utility.MapUtility;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class Dependency {
    public static final String TAG = "NDM::Dependency";
    public ManagerService getManager() { return manager; }
    private final ManagerService manager;
    public String getId() { return id; }
    private String id;
    public DependencyType getType() { return type; }
    private DependencyType type;
    public long getSize() { return size; }
    private long size;
    public String getUrl() { return url; }
    private String url;
    public String getPath() { return path; }
    private String path;
    private final Map<String, String> headers = new HashMap<>();
    public Map<String, String> getHeaders() { return headers; }
    private final Map<String, String> hashes = new HashMap<>();
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Concurrent map keyed by sub-file id; when the data lists an id twice, putIfAbsent keeps the
     * first.
     */
    private final Map<String, SubFile> subFiles = new ConcurrentHashMap<>();
    private State state = State.Idle;
    public State getState() { return state; }
    private String error;
    public String getError() { return error; }
    /**
     * Written by the download progress callback, set to size on Complete and reset to 0 on stop.
     */
    private long downloadedSize;
    public long getDownloadedSize() { return downloadedSize; }
    public Map<String, SubFile> getSubFiles() { return subFiles; }
    private final DelayOperation dependencyChangedResolution;
    private CancellationTokenSource cts;

    /**
     * Resolves the relative path against the manager's download folder: folder /dl and path
     * a/b.bin give /dl/a/b.bin, with siblings /dl/a/b.bin.tmp and /dl/a/b.bin.meta.
     */
    public String getFullPath() { return Paths.get(manager.getDownloadPath(), path).toString(); }
    public String getTmpPath() { return getFullPath() + ".tmp"; }
    public String getMetaPath() { return getFullPath() + ".meta";}

    private Dependency(ManagerService manager) {
        this.manager = manager;
        this.dependencyChangedResolution = new DelayOperation(this::dependencyChanged);
    }

    public Dependency(ManagerService manager, DependencyData dependencyData) {
        this(manager);
        this.type = dependencyData.Type;
        this.id = dependencyData.Id;
        this.size = dependencyData.Size;
        this.url = dependencyData.Url;
        MapUtility.addRange(dependencyData.Headers, headers);
        MapUtility.addRange(dependencyData.Hashes, hashes);
        MapUtility.addRange(dependencyData.Properties, properties);
        ListUtility.orEmpty(dependencyData.SubFiles).forEach(x -> subFiles.putIfAbsent(x.Id, new SubFile(this, x)));
        this.path = dependencyData.Path;
        // State starts as Idle, so restoring Idle changes nothing, while any other state runs
        // dependencyChanged and may ask the manager to save during construction.
        setState(dependencyData.State);
        if (this.state == State.Error)
            this.error = dependencyData.Error;
        // Progress is not persisted: a restored Complete item counts its full size, and any other
        // state restarts from 0.
        downloadedSize = this.state == State.Complete ? this.size : 0;
    }

    /**
     * Produces the persistable form with cloned maps; downloadedSize is left out and rebuilt by
     * the constructor.
     */
    public DependencyData save() {
        DependencyData data = new DependencyData();
        data.Type = this.type;
        data.Id = this.id;
        data.Size = this.size;
        data.Url = this.url;
        data.Hashes = MapUtility.clone(this.hashes);
        data.Headers = MapUtility.clone(this.headers);
        data.Properties = MapUtility.clone(this.properties);
        data.SubFiles = this.subFiles.values().stream().map(x -> x.save()).collect(Collectors.toList());
        data.Path = this.path;
        data.State = this.state;
        data.Error = this.error;
        return data;
    }

    /**
     * Progress snapshot for the caller; unlike save, it carries downloadedSize.
     */
    public DownloadData downloadData() {
        DownloadData download = new DownloadData();
        download.Id = this.id;
        download.State = this.state;
        download.Error = this.error;
        download.DownloadedSize = this.downloadedSize;
        download.SubFiles = this.subFiles.values().stream().map(x -> x.save()).collect(Collectors.toList());
        return download;
    }

    /**
     * Only valid from DownloadQueue; it moves to Downloading without starting any work, so
     * startDownload must follow.
     */
    public void queueDownload() {
        if (state != State.DownloadQueue) {
            Logger.logWarning(TAG, String.format("Dependency.queueDownload failed id = %s, state = %s", id, state.name()));
            return;
        }
        dependencyChangedResolution.delay();
        setState(State.Downloading);
        dependencyChanged();
        dependencyChangedResolution.stop();
    }

    public void startDownload() {
        if (state != State.Downloading) {
            Logger.logWarning(TAG, String.format("Dependency.startDownload failed id = %s, state = %s", id, state.name()));
            return;
        }

        Logger.log(TAG, String.format("Dependency.startDownload id = %s", id));
        // Returns at once; downloadAsync sets the outcome on its own thread.
        Task.runInNewThread(this::downloadAsync);
    }

    public void stop() {
        if (state != State.Downloading) {
            Logger.logWarning(TAG, String.format("Dependency.stop failed id = %s, state = %s", id, state.name()));
            return;
        }

        Logger.log(TAG, String.format("Dependency.stop id = %s", id));
        // Cancels before setting Idle; the download thread's cancellation path leaves the state
        // alone, so the Idle set here stands.
        cancelTask();
        dependencyChangedResolution.delay();
        setState(State.Idle);
        downloadedSize = 0;
        dependencyChanged();
        dependencyChangedResolution.stop();
    }

    private void dependencyChanged() {
        if (dependencyChangedResolution.tryExecute())
            manager.setNeedSave();
    }

    public void setState(State state) {
        // Setting the same state again is a no-op and raises no save request.
        if (this.state == state)
            return;
        this.state = state;
        // Leaving Error drops the old message, while entering Error keeps the one stored just
        // before.
        if (state != State.Error)
            error = null;
        dependencyChanged();
    }

    private Task<Void> downloadAsync() {
        // Checked again because the thread may start after stop has already set Idle.
        if (state != State.Downloading) {
            Logger.logWarning(TAG, String.format("Dependency.downloadAsync skipped id = %s, state = %s", id, state.name()));
            return Task.fromResult(null);
        }

        cts = new CancellationTokenSource();
        final CancellationToken token = this.cts.token();
        final IProgress<Long> progress = size -> downloadedSize = size;
        final DownloadTask task = new DownloadTask(this, progress);
        try {
            final ContentResult content = Task.await(task.executeAsync(token));
            // Checked after the wait, so a download cancelled by stop does not go on to record
            // Complete or Error.
            token.throwIfCancellationRequested();
            if (content.getIsError()) {
                Logger.log(TAG, String.format("Dependency.downloadAsync id = %s completed with error: %s", id, content.getError().toString()));
                // The message is stored before setState, so the save request that setState raises
                // already includes it.
                this.error = content.getError().toString();
                setState(State.Error);
                return Task.fromResult(null);
            }
            // Counts the full declared size once done, for example 1000 for size 1000, whatever
            // the callback last reported.
            downloadedSize = size;
            setState(State.Complete);
            return Task.fromResult(null);
        } catch (Exception exception) {
            // Cancellation is not an error, so the state is left as stop set it.
            if (!(exception instanceof CancellationException)) {
                Logger.logException(TAG, exception);
                this.error = exception.getMessage();
                setState(State.Error);
            }
            Logger.logWarning(TAG, "Dependency.downloadAsync cancelled id = " + id);
            return Task.fromResult(null);
        } finally {
            cts.close();
        }
    }

    /**
     * Does nothing before the first download has created a source.
     */
    private void cancelTask() {
        if (cts != null) {
            cts.cancel();
            cts.close();
        }
    }
}

/*
 * Holds one file that belongs to a Dependency: its id, relative path, size, state, and string maps
 * of hashes and properties. A new file is built from creation args, with a generated path plus the
 * given extension and state None. A stored file is rebuilt from saved SubFileData. save turns it
 * back into data for writing, and full paths are resolved against the parent's path.
 */
package com.evvovio.playavr.plugin;

import com.evvovio.playavr.plugin.arg.CreateSubFileArgs;
import com.evvovio.playavr.plugin.data.SubFileData;
import com.evvovio.playavr.plugin.type.SubFileState;
import com.evvovio.playavr.plugin.utility.MapUtility;
import com.evvovio.playavr.plugin.utility.StringUtility;

import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SubFile {
    public static final String TAG = "NDM::SubFile";

    public SubFile(Dependency parent, CreateSubFileArgs args) {
        dependency = parent;
        id = args.id;
        // The path is relative to the dependency, and getFullPath joins the two.
        path = StringUtility.createPath() + args.extension;
        size = args.size;
        state = SubFileState.None;
        MapUtility.addRange(args.hashes, hashes);
        MapUtility.addRange(args.properties, properties);
    }

    public SubFile(Dependency parent, SubFileData data) {
        dependency = parent;
        id = data.Id;
        path = data.Path;
        size = data.Size;
        // An interrupted manual validation is treated as already validated
        state = data.State == SubFileState.ManualValidating
            ? SubFileState.Validated
            : data.State;
        MapUtility.addRange(data.Hashes, hashes);
        MapUtility.addRange(data.Properties, properties);
    }

    public String getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public SubFileState getState() {
        return state;
    }

    public void setState(SubFileState state) {
        this.state = state;
    }

    /**
     * Returns the live map rather than a copy, so changes by callers change this file, unlike the
     * copies made in save.
     */
    public Map<String, String> getHashes() {
        return hashes;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getFullPath() {
        // For example, a parent path of /data/dl with a path of abc.bin gives /data/dl/abc.bin.
        return Paths.get(dependency.getFullPath(), path).toString();
    }

    /**
     * The maps are cloned, so the returned data does not change when this file's maps change
     * later.
     */
    public SubFileData save() {
        SubFileData data = new SubFileData();
        data.Id =  id;
        data.Size = size;
        data.Path = path;
        data.State = state;
        data.Hashes = MapUtility.clone(hashes);
        data.Properties = MapUtility.clone(properties);
        return data;
    }

    private Dependency dependency;
    private String id;
    private String path;
    private long size;
    private SubFileState state;

    /**
     * ConcurrentHashMap lets other threads read while entries are being added.
     */
    private final Map<String, String> hashes = new ConcurrentHashMap<>();
    private final Map<String, String> properties = new ConcurrentHashMap<>();
}

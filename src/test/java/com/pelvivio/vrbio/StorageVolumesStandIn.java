package com.pelvivio.vrbio;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Robolectric's context gives one external files dir; the device's gives one per volume: the
 * primary one, then one on each volume added with ShadowEnvironment.addExternalDir, or null for a
 * volume that is unmounted.
 */
@Implements(className = "android.app.ContextImpl")
public class StorageVolumesStandIn extends ShadowContextImpl {
    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] volumes = Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName());
        return Stream.concat(Stream.of(getExternalFilesDir(type)), Arrays.stream(volumes)
                .map(dir -> Environment.MEDIA_UNMOUNTED.equals(Environment.getExternalStorageState(dir)) ? null : dir))
                .toArray(File[]::new);
    }
}

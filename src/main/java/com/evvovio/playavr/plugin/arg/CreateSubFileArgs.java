/*
 * Holds the arguments for creating a sub-file; the hashes and properties maps start empty rather
 * than null.
 */
package com.evvovio.playavr.plugin.arg;

import java.util.HashMap;
import java.util.Map;

public class CreateSubFileArgs {
    public String id;
    public String extension;
    public long size;
    public Map<String, String> hashes = new HashMap<>();
    public Map<String, String> properties = new HashMap<>();

    public CreateSubFileArgs() {

    }
}

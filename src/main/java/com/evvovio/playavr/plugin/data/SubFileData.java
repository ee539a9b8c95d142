/*
 * The JSON shape of one sub-file within a dependency or download record: id, path, size, hashes,
 * properties and state. Null fields are skipped.
 */
package com.evvovio.playavr.plugin.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evvovio.playavr.plugin.type.SubFileState;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubFileData {

    public String Id;
    public String Path;

    public long Size;

    public Map<String,String> Hashes;
    public Map<String,String> Properties;

    public SubFileState State;
}

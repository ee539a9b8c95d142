/*
 * A Jackson-mapped record of one dependency: its path, URL, size, type, hashes, properties,
 * headers, state, sub-files and error. Null fields are left out when serialized.
 */
package com.evvovio.playavr.plugin.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evvovio.playavr.plugin.type.DependencyType;
import com.evvovio.playavr.plugin.type.State;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DependencyData {
    public String Id;
    public String Path;
    public String Url;
    public long Size;

    public DependencyType Type;

    public Map<String,String> Hashes;
    public Map<String,String> Properties;
    public Map<String,String> Headers;

    public State State;

    public List<SubFileData> SubFiles;

    public String Error;

}

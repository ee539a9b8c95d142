/*
 * A progress record for one download: bytes downloaded so far, sub-files, state and error. Null
 * fields are omitted.
 */
package com.evvovio.playavr.plugin.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.evvovio.playavr.plugin.type.State;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DownloadData {

    public String Id;
    public long DownloadedSize;

    public List<SubFileData> SubFiles;

    public State State;

    public String Error;

}

/*
 * Manager settings mapped from JSON: the database and download paths, the number of download
 * slots, and two timeouts.
 */
package com.evvovio.playavr.plugin.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ManagerParamsData {

    public String DatabasePath;
    public String DownloadPath;
    public int DownloadSlots;
    public int StreamReadTimeout;
    public int HttpClientTimeout;

    /**
     * Jackson creates instances only through this constructor, binding each parameter to the named
     * property. By default, an int property missing from the JSON arrives as 0.
     */
    @JsonCreator
    public ManagerParamsData(
            @JsonProperty("DatabasePath") String databasePath,
            @JsonProperty("DownloadPath") String downloadPath,
            @JsonProperty("DownloadSlots") int downloadSlots,
            @JsonProperty("StreamReadTimeout") int streamReadTimeout,
            @JsonProperty("HttpClientTimeout") int httpClientTimeout)
    {
        DatabasePath = databasePath;
        DownloadPath = downloadPath;
        DownloadSlots = downloadSlots;
        StreamReadTimeout = streamReadTimeout;
        HttpClientTimeout = httpClientTimeout;
    }
}

/*
 * Wraps the list of DependencyData entries; the list is left out of JSON when null.
 */
package com.evvovio.playavr.plugin.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DependencyDataList {

    public List<DependencyData> Dependencies;

}

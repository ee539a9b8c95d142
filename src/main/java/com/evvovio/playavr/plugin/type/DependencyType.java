/*
 * Names the two kinds of dependency: File and ZipArchive.
 */
package com.evvovio.playavr.plugin.type;

public enum DependencyType {
    File,
    ZipArchive
}

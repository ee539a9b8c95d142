/*
 * A DataSource that can also jump to a position, returning a Long.
 */
package selnonia

import androidx.media3.datasource.DataSource

abstract class SeekableDataSource:DataSource {
    @Throws(InterruptedException::class)
    abstract fun seek(position: Long):Long
}

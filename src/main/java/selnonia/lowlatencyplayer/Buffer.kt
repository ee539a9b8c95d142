package selnonia.lowlatencyplayer

import java.nio.ByteBuffer
import java.util.ArrayDeque

/**
 * The fetched segments' bytes, in order: the data thread adds, the data source reads.
 */
class Buffer {
    private val chunks = ArrayDeque<ByteBuffer>()

    @Synchronized
    fun add(data: ByteBuffer) {
        chunks.add(data)
    }

    /**
     * Copies up to length bytes and returns how many; 0 when nothing is buffered.
     */
    @Synchronized
    fun read(output: ByteArray, offset: Int, length: Int): Int {
        var read = 0
        while (read < length && chunks.isNotEmpty()) {
            val chunk = chunks.peek()
            val count = minOf(length - read, chunk.remaining())
            chunk.get(output, offset + read, count)
            read += count
            if (!chunk.hasRemaining()) chunks.poll()
        }
        return read
    }

    @Synchronized
    fun clear() {
        chunks.clear()
    }
}

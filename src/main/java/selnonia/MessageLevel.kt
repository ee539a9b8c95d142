package selnonia

/**
 * onMessage levels: "E" for an error, "W" for a warning.
 */
object MessageLevel {
    const val ERROR = "E"

    fun isError(level: String): Boolean = level == ERROR
}

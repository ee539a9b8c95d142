package selnonia

/**
 * Ends playback; code goes to onMessage("E", code, message).
 */
class StopException(val code: Int, message: String, cause: Throwable? = null) : Exception(message, cause)

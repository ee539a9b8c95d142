package selnonia

object ExceptionDescription {
    /**
     * The exception's message, or its class name when it has none.
     */
    fun get(e: Throwable): String = e.message ?: e.javaClass.name
}

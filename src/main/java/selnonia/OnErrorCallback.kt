/*
 * Receives an error code together with the throwable behind it.
 */
package selnonia

interface OnErrorCallback {
    fun onError(errorCode: Int, ex: Throwable)
}

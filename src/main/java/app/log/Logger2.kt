/*
 * Thin wrappers over Timber: info messages, debug messages with format arguments, and errors with
 * their throwable.
 */
package app.log

import timber.log.Timber

/**
 * 本地日志
 */
object Logger2 {
    fun log(message: String) {
        Timber.i(message)
    }

    fun debug(format: String, vararg args: Any?) {
        Timber.d(format, *args)
    }

    fun error(t: Throwable) {
        Timber.e(t)
    }
}

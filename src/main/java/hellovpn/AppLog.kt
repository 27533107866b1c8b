/*
 * Wraps android.util.Log behind a switch. The companion keeps one shared logger whose flag starts
 * off, so nothing is logged until setDebug(true) is called on it; the one-argument debug uses the
 * tag AppLog.
 */
package hellovpn

import android.util.Log

/**
 * Debug logger: messages reach android.util.Log only while debug is on.
 */
class AppLog private constructor() {
    private var debug = false

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun debug(message: String) = debug("AppLog", message)

    fun debug(tag: String, message: String) {
        if (debug) {
            Log.d(tag, message)
        }
    }

    companion object {
        val logger = AppLog()

        fun debug(tag: String, message: String) = logger.debug(tag, message)
    }
}

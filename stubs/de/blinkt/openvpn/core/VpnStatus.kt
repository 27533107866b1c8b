// Stand-in for OpenVPN for Android's VpnStatus (no registry here serves the library): the
// connection levels, and the state and byte-count reports that reach the app's listeners.
package de.blinkt.openvpn.core

import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {

    /**
     * The library has more levels, such as LEVEL_AUTH_FAILED and LEVEL_NONETWORK.
     */
    enum class ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_START,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL,
    }

    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?)
    }

    fun interface ByteCountListener {
        fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val byteCountListeners = CopyOnWriteArrayList<ByteCountListener>()
    private var lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED
    private var lastInBytes = 0L
    private var lastOutBytes = 0L

    fun addStateListener(listener: StateListener) {
        // The library skips a listener that is already added and at once replays the last state to
        // a new one, while this adds duplicates and reports nothing until the next update.
        stateListeners.add(listener)
    }

    fun addByteCountListener(listener: ByteCountListener) {
        byteCountListeners.add(listener)
    }

    fun isVPNActive() = lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED

    @Synchronized
    fun updateStateString(state: String, message: String, resId: Int, level: ConnectionStatus) {
        lastLevel = level
        stateListeners.forEach { it.updateState(state, message, resId, level) }
    }

    /**
     * Reports the tunnel's byte totals, with the change since the previous report.
     */
    @Synchronized
    fun updateByteCount(inBytes: Long, outBytes: Long) {
        val diffIn = inBytes - lastInBytes
        val diffOut = outBytes - lastOutBytes
        lastInBytes = inBytes
        lastOutBytes = outBytes
        byteCountListeners.forEach { it.updateByteCount(inBytes, outBytes, diffIn, diffOut) }
    }
}

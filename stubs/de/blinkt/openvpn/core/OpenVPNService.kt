// Stand-in for OpenVPN for Android's OpenVPNService. No tunnel is built (that needs a device and
// a server): a started session reports its levels as the library does, and byte counts of a
// tunnel that carries nothing.
package de.blinkt.openvpn.core

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus
import java.util.Locale
import wang.hoosos.hello.vn.R

interface OpenVPNManagement {
    fun stopVPN(replaceConnection: Boolean): Boolean
}

class OpenVPNService : VpnService() {
    private val handler = Handler(Looper.getMainLooper())

    var management: OpenVPNManagement? = null
        private set

    inner class LocalBinder : Binder() {
        val service get() = this@OpenVPNService
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == START_SERVICE) LocalBinder() else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = ProfileManager.getInstance(this).get(intent?.getStringExtra(EXTRA_PROFILE_UUID))
            ?: return START_NOT_STICKY
        ProfileManager.setConnectedVpnProfile(this, profile)
        management = object : OpenVPNManagement {
            override fun stopVPN(replaceConnection: Boolean): Boolean {
                endSession()
                return true
            }
        }
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_START)
        // The library reports each state as the OpenVPN process announces it, with steps such as
        // WAIT and AUTH, while here CONNECTED always follows CONNECTING after 1.5 s.
        handler.postDelayed({
            VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED)
            reportByteCount()
        }, HANDSHAKE_MILLIS)
        return START_NOT_STICKY
    }

    private fun reportByteCount() {
        handler.postDelayed({
            VpnStatus.updateByteCount(0, 0)
            reportByteCount()
        }, BYTE_COUNT_INTERVAL_MILLIS)
    }

    private fun endSession() {
        handler.removeCallbacksAndMessages(null)
        management = null
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED)
        stopSelf()
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
        const val EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID"
        private const val HANDSHAKE_MILLIS = 1500L
        private const val BYTE_COUNT_INTERVAL_MILLIS = 2000L
        private const val UNITS = "kMGTPE"

        /**
         * A byte count with one decimal in the largest unit it reaches: B, kB, MB and so on (powers
         * of 1000), or KiB, MiB and so on (powers of 1024) when [si] is false.
         */
        @JvmStatic
        fun humanReadableByteCount(bytes: Long, si: Boolean): String {
            // The library's version takes Resources and a speed flag that turns bytes into bits
            // per second and uses localized unit strings, while here the flag only picks base 1000
            // or 1024.
            val unit = if (si) 1000.0 else 1024.0
            var value = bytes.toDouble()
            var index = -1
            while (value >= unit && index < UNITS.length - 1) {
                value /= unit
                index++
            }
            if (index < 0) return "$bytes B"
            val prefix = if (si) UNITS[index].toString() else UNITS[index].uppercase() + "i"
            return String.format(Locale.US, "%.1f %sB", value, prefix)
        }
    }
}

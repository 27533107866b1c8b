/*
 * Helpers for the VPN screens: a running-time formatter and a stopped check read from the OpenVPN
 * library's global status.
 */
package util

import de.blinkt.openvpn.core.VpnStatus
import java.util.Locale

object HelloUtils {

    /**
     * The time since [startMillis] as HH:MM:SS; a start of 0 gives 00:00:00.
     */
    fun formatElapsedTime(startMillis: Long): String {
        val seconds = if (startMillis == 0L) 0L else (System.currentTimeMillis() - startMillis) / 1000
        // Hours do not wrap at 24. For example, 3725 s gives 3725/3600 = 1, 62 % 60 = 2 and 3725 %
        // 60 = 5, so 01:02:05.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun isStopped() = !VpnStatus.isVPNActive()
}

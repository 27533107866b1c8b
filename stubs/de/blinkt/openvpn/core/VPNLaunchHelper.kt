// Stand-in for OpenVPN for Android's VPNLaunchHelper: starts the service for a profile.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.Intent
import de.blinkt.openvpn.VpnProfile

object VPNLaunchHelper {

    fun startOpenVpn(profile: VpnProfile, context: Context) {
        val intent = Intent(context, OpenVPNService::class.java)
            .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.uuid)
        // This is a plain startService, while the library uses startForegroundService on Android 8
        // and later.
        context.startService(intent)
    }
}

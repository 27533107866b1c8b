// Stand-in for OpenVPN for Android's VpnProfile.
package de.blinkt.openvpn

import android.content.Context
import java.util.UUID
import wang.hoosos.hello.vn.R

class VpnProfile {
    val uuid: String = UUID.randomUUID().toString()

    /** The profile's name. */
    var mName: String? = null

    /** The package that created the profile. */
    var mProfileCreator: String? = null

    /** True when [mAllowedAppsVpn] lists the apps kept out of the VPN. */
    var mAllowedAppsVpnAreDisallowed = false

    /** The app packages that [mAllowedAppsVpnAreDisallowed] applies to. */
    val mAllowedAppsVpn = HashSet<String>()

    /**
     * These are flat fields here, while the library keeps each remote server as a Connection in
     * mConnections.
     */
    var serverName: String? = null
    var serverPort = 1194
    var useUdp = true

    /**
     * R.string.no_error_found when the profile can connect, else the id of what is missing.
     */
    fun checkProfile(context: Context): Int =
        if (serverName.isNullOrEmpty()) R.string.no_remote_defined else R.string.no_error_found
}

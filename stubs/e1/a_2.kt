// Stand-in for OpenVPN for Android's VpnProfile, under the name that this app's build gave it.
package e1

import android.content.Context
import java.util.UUID
import wang.hoosos.hello.vn.R

class a_2 {
    val uuid: String = UUID.randomUUID().toString()

    /** The profile's name. */
    var e: String? = null

    /** The package that created the profile. */
    var h0: String? = null

    /** True when the app set [e0] lists the apps kept out of the VPN. */
    var f0 = false

    /** The app packages that [f0] applies to. */
    val e0 = HashSet<String>()

    var serverName: String? = null
    var serverPort = 1194
    var useUdp = true

    /**
     * R.string.no_error_found when the profile can connect, else the id of what is missing.
     */
    fun b(context: Context): Int =
        if (serverName.isNullOrEmpty()) R.string.no_remote_defined else R.string.no_error_found
}

// Stand-in for OpenVPN for Android's ProfileManager: keeps the app's profiles in memory.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

class ProfileManager private constructor() {
    /**
     * Profiles are held in memory only, while the library saves them to app storage and reloads
     * them in getInstance.
     */
    private val profiles = HashMap<String, VpnProfile>()

    fun addProfile(profile: VpnProfile) {
        profiles[profile.uuid] = profile
    }

    fun get(uuid: String?): VpnProfile? = profiles[uuid]

    companion object {
        private var instance: ProfileManager? = null
        private var connectedProfile: VpnProfile? = null

        @Synchronized
        fun getInstance(context: Context): ProfileManager =
            instance ?: ProfileManager().also { instance = it }

        fun setConnectedVpnProfile(context: Context, profile: VpnProfile) {
            connectedProfile = profile
        }

        fun setConntectedVpnProfileDisconnected(context: Context) {
            connectedProfile = null
        }
    }
}

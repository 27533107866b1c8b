// Stand-in for OpenVPN for Android's ProfileManager: keeps the app's profiles in memory.
package de.blinkt.openvpn.core

import android.content.Context
import e1.a_2

class ProfileManager private constructor() {
    private val profiles = HashMap<String, a_2>()

    fun addProfile(profile: a_2) {
        profiles[profile.uuid] = profile
    }

    fun get(uuid: String?): a_2? = profiles[uuid]

    companion object {
        private var instance: ProfileManager? = null
        private var connectedProfile: a_2? = null

        @Synchronized
        fun getInstance(context: Context): ProfileManager =
            instance ?: ProfileManager().also { instance = it }

        fun setConnectedVpnProfile(context: Context, profile: a_2) {
            connectedProfile = profile
        }

        fun setConntectedVpnProfileDisconnected(context: Context) {
            connectedProfile = null
        }
    }
}

// Stand-in for OpenVPN for Android's ConfigParser: reads the directives of an .ovpn text.
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.Reader

class ConfigParser {
    private val options = LinkedHashMap<String, MutableList<List<String>>>()

    /**
     * Reads one directive a line with its arguments; blank lines and # or ; comments are skipped.
     */
    fun parseConfig(reader: Reader) {
        reader.buffered().forEachLine { raw ->
            val line = raw.trim()
            if (line.isNotEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                // This splits on whitespace alone, while the library also honours quotes and
                // escapes and reads inline blocks such as <ca>, which here become plain
                // directives.
                val words = line.split(Regex("\\s+"))
                options.getOrPut(words[0]) { mutableListOf() }.add(words.drop(1))
            }
        }
    }

    /**
     * A profile for the first remote server: its host, port and protocol.
     */
    fun convertProfile(): VpnProfile {
        val profile = VpnProfile()
        options["proto"]?.firstOrNull()?.firstOrNull()?.let { profile.useUdp = !it.startsWith("tcp") }
        options["remote"]?.firstOrNull()?.let { remote ->
            profile.serverName = remote.getOrNull(0)
            remote.getOrNull(1)?.toIntOrNull()?.let { profile.serverPort = it }
            remote.getOrNull(2)?.let { profile.useUdp = !it.startsWith("tcp") }
        }
        return profile
    }
}

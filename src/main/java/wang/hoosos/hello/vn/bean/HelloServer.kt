/*
 * Describes one server's location, address, port and quality figures, with defaults for most
 * fields. It maps the two-letter country code to an English name and a flag drawable.
 */
package wang.hoosos.hello.vn.bean

import androidx.annotation.Keep
import wang.hoosos.hello.vn.R

data class HelloServer(
    var id: Int,
    var country: String,
    var city: String,
    var region: String,
    var version: String = "1.0.1",
    var addr: String,
    var port: Int = 32101,
    var type: Int = 0,
    var size: Int = 1,
    var selected: Boolean = false,
    var ping: Int = 30,
    var quality: Int = 30,
    var lat: Double = 0.0,
    var lon: Double = 0.0,
) {
    @Keep
    fun toCountryName(): String = when (country) {
        "CA" -> "Canada"
        "JP" -> "Japan"
        "UK" -> "United Kingdom"
        "SG" -> "Singapore"
        "AU" -> "Australia"
        "HK" -> "Hong Kong"
        "DE" -> "Germany"
        "CH" -> "Switzerland"
        "NO" -> "Norway"
        "DK" -> "Denmark"
        "FR" -> "France"
        "ES" -> "Spain"
        else -> "United States"
    }

    /**
     * Uses the same codes as toCountryName, so the name and the flag always agree. Any other code
     * gets R.drawable.us.
     */
    @Keep
    fun toDrawable(): Int = when (country) {
        "CA" -> R.drawable.ca
        "JP" -> R.drawable.jp
        "UK" -> R.drawable.uk
        "SG" -> R.drawable.sg
        "AU" -> R.drawable.au
        "HK" -> R.drawable.hk
        "DE" -> R.drawable.de
        "CH" -> R.drawable.ch
        "NO" -> R.drawable.no
        "DK" -> R.drawable.dk
        "FR" -> R.drawable.fr
        "ES" -> R.drawable.es
        else -> R.drawable.us
    }

}

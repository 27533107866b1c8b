// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
package ads

import android.content.Context

class AdManager private constructor() {

    fun forContext(context: Context): AdManager = this

    fun start() {}

    /**
     * Whether an ad is showing: never, here.
     */
    fun isActive() = false

    companion object {
        val instance = AdManager()
    }
}

/*
 * Holds app-wide state: the debug flag and context given by init, an in-memory ready flag, and two
 * values kept through PreferenceDelegate. init must run before the install queries, which read the
 * stored context. PreferenceDelegate.init must run before the comment and splash-counter
 * accessors.
 */
package hellovpn

import android.app.Activity
import android.content.Context

object AppPrefs {
    private const val PLAY_STORE = "com.android.vending"

    private var debug = false
    private lateinit var context: Context
    /**
     * Not persisted, so it starts false in every new process.
     */
    private var ready = false
    private var commentSent by PreferenceDelegate("key_hello_comment", false)
    private var splashCount by PreferenceDelegate("key_hello_splash_counter", 0)

    fun init(debug: Boolean, context: Context) {
        this.debug = debug
        // The application context is kept rather than the one passed in, so holding it never keeps
        // an activity alive.
        this.context = context.applicationContext
    }

    fun isDebug() = debug

    /**
     * Called on each resume; nothing here reads the current activity, so none is kept.
     */
    fun setCurrentActivity(activity: Activity) {}

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun isReady() = ready

    /**
     * Whether the user was already sent to rate the app.
     */
    fun setComment(comment: Boolean) {
        commentSent = comment
    }

    fun isComment() = commentSent

    fun setSplashCounter(counter: Int) {
        splashCount = counter
    }

    fun getSplashCounter() = splashCount

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28
     * px.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @Suppress("DEPRECATION")
    fun isGoogleInstall2() =
        context.packageManager.getInstallerPackageName(context.packageName) == PLAY_STORE

    /**
     * When the app was first installed on this device.
     */
    fun getSetUpTimer2(): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
}

/*
 * Window helpers for screens that draw under a transparent status bar and then move their top
 * views clear of it. makeStatusBarTransparent builds on the basic setup, and addStatusBarPadding
 * makes up for the space the content loses.
 */
package hellovpn

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

object StatusBarUtil {

    /**
     * Lays the content out behind a transparent status bar.
     */
    fun setStatusBarTransparentBasic(activity: Activity) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // This assigns the flags rather than ORing them in, so earlier decor flags are replaced;
        // that is why the light-bar flag is added only afterwards.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * As [setStatusBarTransparentBasic], with dark status bar icons for the light screens.
     */
    fun makeStatusBarTransparent(activity: Activity) {
        setStatusBarTransparentBasic(activity)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = activity.window.decorView
            decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Adds the status bar's height to the view's top padding, so it is not drawn under the bar.
     */
    fun addStatusBarPadding(activity: Activity, view: View) {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // If the system dimension is missing, the height is 0 and the padding stays the same. Each
        // call adds again, so it must run once per view.
        val height = if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
        view.setPadding(view.paddingLeft, view.paddingTop + height, view.paddingRight, view.paddingBottom)
    }
}

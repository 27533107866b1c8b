/*
 * Once Launch.toHome() returns the home screen, prints its app name and the text of three views
 * found by id: the status line, the status button and the selected-server button.
 */
package wang.hoosos.hello.vn

import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does (the manifest's application, then its launcher activity), lets
 * the splash run into the home screen and prints what the home screen shows. Not a test: the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val home = Launch.toHome()
        println("Home screen of ${home.getString(R.string.app_name)}")
        // findViewById gives null for an id missing from the shown layout, and reading text from
        // that null throws, so each id here must be in the home screen's layout.
        println("  status line:   ${home.findViewById<TextView>(R.id.hello_vpn).text}")
        println("  status button: ${home.findViewById<TextView>(R.id.status_text).text}")
        println("  server:        ${home.findViewById<AppCompatButton>(R.id.mvpn_home_node_selected).text}")
    }
}

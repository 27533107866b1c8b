/*
 * The settings screen. Its toolbar sits under a transparent status bar and closes the screen, one
 * row opens the per-app list, and another shows the rating dialog.
 */
package wang.hoosos.hello.vn.app.setting

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.dialog.RateDialog
import hellovpn.StatusBarUtil
import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.app.HelloActivity
import wang.hoosos.hello.vn.app.proxy.HelloAppActivity

class HelloSettingActivity : HelloActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hello_setting)

        val toolbar: Toolbar = findViewById(R.id.setting_toolbar)
        setSupportActionBar(toolbar)
        // Padding is added only after the window goes transparent, because the content then starts
        // under the status bar and the toolbar would be hidden behind it.
        StatusBarUtil.makeStatusBarTransparent(this)
        StatusBarUtil.addStatusBarPadding(this, toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        findViewById<View>(R.id.setting_apps).setOnClickListener {
            launchActivity(HelloAppActivity::class.java)
        }
        findViewById<View>(R.id.setting_rate).setOnClickListener {
            RateDialog(this).show()
        }
    }
}

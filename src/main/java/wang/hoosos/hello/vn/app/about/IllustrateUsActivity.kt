/*
 * Shows a static screen from the activity_illustrate layout with its toolbar installed as the
 * action bar, a transparent status bar with padding added to the toolbar, and a navigation icon
 * that closes the screen.
 */
package wang.hoosos.hello.vn.app.about

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import hellovpn.StatusBarUtil

import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.app.HelloActivity

class IllustrateUsActivity: HelloActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_illustrate)
        val toolbar = findViewById<Toolbar>(R.id.illustrate_toolbar)
        this.setSupportActionBar(toolbar)
        StatusBarUtil.setStatusBarTransparentBasic(this)
        StatusBarUtil.addStatusBarPadding(this, toolbar)
        toolbar.setNavigationOnClickListener { view ->
            this.finish()
        }
    }
}

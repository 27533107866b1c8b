/*
 * Lists the user-installed apps by label and icon. onCreate sets up the toolbar and status bar,
 * then posts loadInstalledApps to the main-thread handler 20 ms later. That call reads the
 * installed packages, builds the AppItem list, and attaches an AppItemAdapter to the ListView.
 * onDestroy clears the handler, so the load never runs after the activity is gone.
 */
package wang.hoosos.hello.vn.app.proxy

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ListView

import androidx.appcompat.widget.Toolbar

import java.util.ArrayList

import hellovpn.StatusBarUtil

import adapter.AppItemAdapter

import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.app.HelloActivity
import wang.hoosos.hello.vn.bean.AppItem

/**
 * 应用列表
 */
class HelloAppActivity: HelloActivity() {
    /**
     * Bound to the main looper, so the posted load runs on the UI thread, where the ListView can
     * be touched.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_hello_proxy)
        val toolbar = this.findViewById<Toolbar>(R.id.server_toolbar)
        this.setSupportActionBar(toolbar)
        StatusBarUtil.makeStatusBarTransparent(this)
        StatusBarUtil.addStatusBarPadding(this, toolbar)
        toolbar.setNavigationOnClickListener { view ->
            this.finish()
        }

        // Posting instead of calling directly lets onCreate return first; the package scan and
        // icon loading still run on the main thread afterwards.
        handler.postDelayed({ loadInstalledApps(this) }, 20)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops the pending load if the activity is destroyed within the 20 ms window, so it never
        // looks up views of a finished activity.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        @JvmStatic
        fun loadInstalledApps(activity: HelloAppActivity) {
            val appList = ArrayList<AppItem>()
            val packages = activity.packageManager.getInstalledPackages(0)
            if (packages.isNotEmpty()) {
                // The check is (flags and FLAG_SYSTEM) == 0: a package whose flags include
                // FLAG_SYSTEM gives a nonzero result and is skipped. An empty package list leaves
                // appList empty and the adapter shows no rows.
                for (pck in packages) {
                    // 只列出非系统应用
                    if (pck.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                        val appName = pck.applicationInfo.loadLabel(activity.packageManager).toString()
                        val icon = pck.applicationInfo.loadIcon(activity.packageManager)
                        appList.add(AppItem(appName, icon))
                    }
                }
            }
            val application = activity.getHelloApplication()
            // The adapter gets the application object instead of the activity, and a click
            // callback that does nothing.
            val adapter = AppItemAdapter(application, R.layout.app_item, appList) { }
            val listView = activity.findViewById<ListView>(R.id.viewPaper)
            listView.setAdapter(adapter)
        }
    }
}

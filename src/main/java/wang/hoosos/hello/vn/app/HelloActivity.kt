/*
 * Base activity whose subclasses share one HelloViewModel kept in the application's
 * ViewModelStore, so it outlives any single activity. launchActivity builds an Intent, lets the
 * caller fill it, runs a callback, sets the return flags, then starts the target.
 */
package wang.hoosos.hello.vn.app

import android.content.Intent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import ads.AdManager
import wang.hoosos.hello.vn.HelloApplication

open class HelloActivity : AppCompatActivity() {
    lateinit var topContainer: ViewGroup
    lateinit var bottomContainer: ViewGroup
    @JvmField
    var visible = true
    var limit = 100
    var pendingReturn = true
    var launchedFromApp = true

    /**
     * HelloApplication calls this when the started-activity count drops to zero as a HelloActivity
     * stops, meaning the app left the screen.
     */
    fun markPendingReturn() {
        pendingReturn = true
    }


    /**
     * The process's Application must be HelloApplication, or this cast throws ClassCastException.
     */
    fun getHelloApplication() : HelloApplication =  application as HelloApplication

    @JvmName("helloViewModel")
    fun getHelloViewModel() : HelloViewModel {
        // Gives every activity the same instance; initViewModels must already have run in
        // HelloApplication.onCreate.
        return getHelloApplication().appViewModelProvider
                .get(HelloViewModel::class.java)
    }

    // 启动新 Activity 的函数
    fun launchActivity(activity: Class<*>,
                       initHandler: (Intent) -> Unit = {  },
                       callback: () -> Unit = {}) {
        // 创建新的 Intent
        val intent = Intent(this, activity)

        // 执行外部传入的 Intent 初始化逻辑
        initHandler(intent)

        callback()
        if(AdManager.instance.isActive().not()) {
            markPendingReturn()
        }
        launchedFromApp = true
        pendingReturn = true
        // 启动新的 Activity
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }
}

package wang.hoosos.hello.vn

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import hellovpn.AppLog
import hellovpn.AppPrefs
import hellovpn.PreferenceDelegate
import ads.AdManager
import wang.hoosos.hello.vn.app.HelloActivity
import wang.hoosos.hello.vn.app.setting.SplashActivity

class HelloApplication: Application(), ViewModelStoreOwner {

    private lateinit var mAppViewModelStore: ViewModelStore
    private lateinit var mViewModelFactory: ViewModelProvider.Factory
    /**
     * Builds a provider on each access, but the ViewModels live in the application store, so they
     * outlive any single activity.
     */
    val appViewModelProvider
        get() = ViewModelProvider(this, mViewModelFactory)

    fun initViewModels() {
        mAppViewModelStore = ViewModelStore()
        mViewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(this)
    }

    /**
     * Valid only after initViewModels(); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override fun getViewModelStore() = mAppViewModelStore

    private var startedActivityCount = 0
    // Set by each stop: true when the activity is being recreated, as on a rotation.
    private var changingConfigurations = false

    /**
     * Keys are fully qualified class names, matched against activity.javaClass.name.
     */
    val activityAliases: MutableMap<String, String> = mutableMapOf(
        "com.facebook.ads.AudienceNetworkActivity" to "AudienceNetworkActivity",
        "com.google.android.gms.ads.AdActivity" to "AdActivity",
        SplashActivity::class.java.name to SplashActivity::class.java.simpleName
        // Thêm các cặp khác ở đây
    )

    val adActivityNames: MutableMap<String, String> = mutableMapOf(
        "com.facebook.ads.AudienceNetworkActivity" to "AudienceNetworkActivity",
        "com.google.android.gms.ads.AdActivity" to "AdActivity"
    )

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        AppLog.logger.setDebug(false)

        // 初始化偏好设置
        PreferenceDelegate.instance.init(this)
        AppPrefs.init(false, this)
        registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {

            }

            override fun onActivityResumed(activity: android.app.Activity) {
                AppPrefs.setCurrentActivity(activity)
            }
            override fun onActivityPaused(activity: android.app.Activity) {}
            override fun onActivityStarted(activity: android.app.Activity) {
                startedActivityCount++
                AppLog.logger.debug("onActivityStarted 监控: ${activity.javaClass.name} -->  ${activity.javaClass.simpleName}  >>>  $startedActivityCount")

                // The count is started minus stopped activities, so 1 means the first visible
                // activity after none were visible, unless the last one stopped to be recreated.
                if (startedActivityCount == 1 && !changingConfigurations) {
                    // Ứng dụng chuyển từ trạng thái ẩn sang trạng thái hiển thị.
                    // Có thể là Resume hoặc Launch.
                    if (activityAliases.containsKey(activity.javaClass.name)) {
                        AppPrefs.setReady(true)
                    } else {
                        // On return to the foreground, any activity not listed in activityAliases
                        // sends the user through SplashActivity with TO_FRONT set.
                        val splashIntent = Intent(activity, SplashActivity::class.java)
                        splashIntent.putExtra("TO_FRONT", true)
                        activity.startActivity(splashIntent)
                        AppPrefs.setReady(true)
                    }

                } else {
                    // Mở một Activity mới khi ứng dụng vẫn đang hiển thị.
                    AppPrefs.setReady(false)
                }
            }
            override fun onActivityStopped(activity: android.app.Activity) {
                startedActivityCount--
                changingConfigurations = activity.isChangingConfigurations
                AppLog.logger.debug("onActivityStopped 监控: ${activity.javaClass.name} -->  ${activity.javaClass.simpleName}  >>>  $startedActivityCount")

                // Listed activities (the ad screens and SplashActivity) are finished once stopped,
                // unless they are being recreated, so a later return never lands on them.
                if(!changingConfigurations && activityAliases.containsKey(activity.javaClass.name)) {
                    activity.finish()
                }

                // The count reaches 0 only when this stop leaves nothing visible.
                if (startedActivityCount == 0 && activity is HelloActivity) {
                    // Ứng dụng chuyển từ trạng thái hiển thị thành trạng thái ẩn
                    // return from ads, share app etc.
                    activity.markPendingReturn()
                }
            }
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
            override fun onActivityDestroyed(activity: android.app.Activity) {}
        })

        AdManager.instance.forContext(this).start()
        // Runs last, so anything above that reads the ViewModel store or factory would hit
        // uninitialized lateinit properties.
        initViewModels()
    }
}

/*
 * Fixture shared by the Robolectric tests. It makes one OpenVPNService and registers its binder,
 * so every bindService for that component connects. It then opens screens through the manifest's
 * launcher intent. host must run before any screen binds, and each call replaces service.
 */
package wang.hoosos.hello.vn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import de.blinkt.openvpn.core.OpenVPNService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: binds the manifest's VPN service for the screens, opens the launcher activity
 * and follows the splash into the home screen.
 */
object Launch {
    lateinit var service: OpenVPNService

    fun launcher(): Activity {
        host()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher class is read from the manifest rather than named here, so the tests start
        // wherever the app says it starts.
        val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    fun host() {
        val app = RuntimeEnvironment.getApplication()
        // A fresh service every call, so no connection state carries over from an earlier test.
        service = Robolectric.setupService(OpenVPNService::class.java)
        val bind = Intent(app, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVPNService::class.java), service.onBind(bind)
        )
    }

    fun toHome(): MainActivity {
        val splash = launcher()
        // Eight seconds is longer than the seven-second splash, which by then has queued its start
        // of home.
        idle(8)
        val next = shadowOf(splash).nextStartedActivity
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /**
     * Runs what the main looper holds for the next [seconds], as the clock moves on.
     */
    fun idle(seconds: Long) {
        // idleFor moves the shadow clock on and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }
}

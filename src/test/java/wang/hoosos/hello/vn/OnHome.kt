/*
 * Base class for home-screen tests: home and vm are set before each test. Cleanup stops the VPN
 * through the service's management link if there is one, then sets VpnStatus to NOPROCESS so the
 * next test starts from START.
 */
package wang.hoosos.hello.vn

import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import wang.hoosos.hello.vn.app.HelloViewModel

/**
 * Tests that start on the home screen, opened as the launcher opens it. Each ends any VPN session
 * it left, since the VPN status outlives a test.
 */
abstract class OnHome {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var home: MainActivity
    protected lateinit var vm: HelloViewModel

    @Before
    fun openHome() {
        home = Launch.toHome()
        vm = home.getHelloViewModel()
    }

    @After
    fun endSession() {
        // management is null when no connection was started, and then the stop is skipped.
        Launch.service.management?.stopVPN(false)
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
    }
}

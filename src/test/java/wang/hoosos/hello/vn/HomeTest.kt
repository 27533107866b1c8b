/*
 * Robolectric tests of the home screen's status button and protocol labels, driven through
 * VpnStatus and the service bound by Launch. Each test starts on a home screen reached through the
 * splash. It feeds state strings or taps, advances the main looper by whole or part seconds, and
 * reads the visible texts. Connecting goes through a random gate based on install source and age,
 * so the connect helpers retry until a profile is actually started.
 */
package wang.hoosos.hello.vn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import wang.hoosos.hello.vn.app.servers.HelloServerActivity

@RunWith(RobolectricTestRunner::class)
class HomeTest : OnHome() {

    /**
     * Reads a home view's text as a plain string, dropping any spans.
     */
    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    /** Taps the status button, granting the VPN permission where the screen asks for it. */
    private fun tap() {
        home.findViewById<View>(R.id.status_layout).performClick()
        // If the tap asked for VPN consent, sending back RESULT_OK continues as if the user
        // agreed; if it asked for nothing, nothing is sent.
        shadowOf(home).nextStartedActivityForResult?.let {
            shadowOf(home).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
    }

    private fun installFrom(installer: String, daysAgo: Long) {
        app.packageManager.setInstallerPackageName(app.packageName, installer)
        // Measured from Robolectric's clock, so the gate sees exactly daysAgo days: 4 gives now
        // minus 345,600,000 ms. daysAgo is a Long, so the product cannot overflow Int.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            ShadowSystem.currentTimeMillis() - daysAgo * 24 * 3600 * 1000
    }

    /** Taps START until the install-source gate lets the profile launch, and returns its intent. */
    private fun connectThroughGate(): Intent {
        // The gate passes at random, so there are up to ten tries. A refused try must show FAIL
        // nine seconds later, and the next tap then starts from that state.
        repeat(10) {
            tap()
            // launchedProfile drains the service-start queue and skips starts from plain binding,
            // which carry no profile UUID; the first start that has one is the connection.
            launchedProfile()?.let { return it }
            Launch.idle(9)
            assertEquals("FAIL", text(R.id.status_text))
        }
        throw AssertionError("the gate never let a connection through")
    }

    /** The start of the service for a profile, past the binding of the screens. */
    private fun launchedProfile(): Intent? =
        generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID) }

    @Test
    fun statusFollowsTheFourStates() {
        assertEquals("START", text(R.id.status_text))
        assertStatus(R.string.home_status_off, "#FF6200EE", R.drawable.hello_home_status_bg_off)

        // Feeding VpnStatus directly skips the gate and the service, and idle(0) lets the screen
        // handle the update on the looper.
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_START)
        Launch.idle(0)
        assertEquals("WAIT", text(R.id.status_text))
        assertStatus(R.string.home_status_ing, "#F8A415", R.drawable.hello_home_status_bg_ing)
        // WAIT shows a 30-second countdown. After 12.5 s, twelve one-second ticks have run, and 30
        // − 12 = 18 gives 00:18.
        assertEquals("00:30", text(R.id.status_time))
        idleMillis(12500)
        assertEquals("00:18", text(R.id.status_time))

        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED)
        Launch.idle(0)
        assertEquals("ON", text(R.id.status_text))
        assertStatus(R.string.home_status_on, "#159554", R.drawable.hello_home_status_bg_on)
        // The ticks keep the phase of the countdown's.
        idleMillis(5500)
        // 5.5 s after connecting, either 4 or 5 seconds is accepted, because which second is
        // showing depends on where the ticks fall against the connect moment.
        assertTrue(text(R.id.status_time) in listOf("00:00:04", "00:00:05"))

        VpnStatus.updateStateString("VPN_CONNECT_FAIL", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        Launch.idle(0)
        assertEquals("FAIL", text(R.id.status_text))
        assertStatus(R.string.home_status_fail, "#FF6200EE", R.drawable.hello_home_status_bg_off)
        // FAIL hides the timer completely.
        assertEquals(View.GONE, home.findViewById<View>(R.id.status_time).visibility)
    }

    /** Frames move the clock on a little between the ticks, so the checks fall between two. */
    private fun idleMillis(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    private fun assertStatus(line: Int, colour: String, background: Int) {
        // Checks the status line text, that it has exactly one colour span starting at character 7
        // in the expected colour, and which drawable the ring was created from.
        val status = home.findViewById<TextView>(R.id.hello_vpn).text as Spanned
        assertEquals(home.getString(line), status.toString())
        val span = status.getSpans(0, status.length, ForegroundColorSpan::class.java).single()
        assertEquals(7, status.getSpanStart(span))
        assertEquals(android.graphics.Color.parseColor(colour), span.foregroundColor)
        val ring = home.findViewById<View>(R.id.status_bg).background
        assertEquals(background, shadowOf(ring).createdFromResId)
    }

    @Test
    fun tapConnectsWithTheSelectedServerThenDisconnects() {
        installFrom("com.android.vending", 1)
        val intent = connectThroughGate()
        // The started profile must use the address and port of the server selected in the view
        // model. It must also treat its app list as excluded, with the listed packages and this
        // app among them.
        val server = vm.helloServerLive.value!!
        val profile = ProfileManager.getInstance(app).get(intent.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID))!!
        assertEquals(server.addr, profile.serverName)
        assertEquals(server.port, profile.serverPort)
        assertTrue(profile.mAllowedAppsVpnAreDisallowed)
        assertTrue(profile.mAllowedAppsVpn.containsAll(listOf("com.whatsapp", "org.kman.AquaMail", app.packageName)))

        // The test runs onStartCommand itself with the gate's intent, since Robolectric does not
        // run started services. The screen must then go from WAIT to ON within two seconds.
        Launch.service.onStartCommand(intent, 0, 1)
        Launch.idle(1)
        assertEquals("WAIT", text(R.id.status_text))
        Launch.idle(1)
        assertEquals("ON", text(R.id.status_text))

        Launch.idle(1)
        // A tap while ON disconnects: the label goes back to START and the service has no
        // management link left.
        tap()
        Launch.idle(0)
        assertEquals("START", text(R.id.status_text))
        assertNull(Launch.service.management)
        assertFalse(VpnStatus.isVPNActive())
    }

    @Test
    fun gateFailsAfterThreeToEightSeconds() {
        // If the gate passes instead, 31 seconds are idled before the next tap, which is longer
        // than the 30-second wait limit shown in the timeout test.
        repeat(20) {
            tap()
            if (launchedProfile() == null) {
                // A refused gate must still show WAIT after 2.9 s and FAIL by 8.9 s, which
                // brackets the three-to-eight-second delay.
                idleMillis(2900)
                assertEquals("WAIT", text(R.id.status_text))
                Launch.idle(6)
                assertEquals("FAIL", text(R.id.status_text))
                return
            }
            Launch.idle(31)
        }
        fail("the gate never failed")
    }

    @Test
    fun gatePassesOnlyForRecentPlayStoreInstalls() {
        // From the third connection on, a recent Play Store install passes nearly always.
        vm.startVpn(null)
        vm.startVpn(null)
        // Forty seconds let both unfinished starts settle before the gate's rate is sampled.
        Launch.idle(40)
        // Takes 50 samples per case, and the limits of 40 and 25 leave room for chance. An install
        // four days old from the Play Store installer counts as recent; six days old, or from
        // another installer, does not.
        val passes = { (1..50).count { vm.shouldConnectByRate() } }
        installFrom("com.android.vending", 4)
        assertTrue(passes() >= 40)
        installFrom("com.android.vending", 6)
        assertTrue(passes() <= 25)
        installFrom("org.example.store", 1)
        assertTrue(passes() <= 25)
    }

    @Test
    fun connectionThatNeverComesUpTimesOut() {
        installFrom("com.android.vending", 1)
        connectThroughGate()
        // The service starts, and never connects.
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_START)
        // After 29 s it still shows WAIT and by 31 s it shows FAIL, so the cut-off lies between
        // the two.
        Launch.idle(29)
        assertEquals("WAIT", text(R.id.status_text))
        Launch.idle(2)
        assertEquals("FAIL", text(R.id.status_text))
    }

    @Test
    fun sessionLimitStopsTheVpnAtAByteCountReport() {
        installFrom("com.android.vending", 1)
        Launch.service.onStartCommand(connectThroughGate(), 0, 1)
        // ON must still show at 292 s (4 min 52 s), and the VPN must be stopped with no management
        // link by 1252 s (20 min 52 s).
        Launch.idle(2)
        Launch.idle(4 * 60 + 50)
        assertEquals("ON", text(R.id.status_text))
        Launch.idle(16 * 60)
        assertEquals("START", text(R.id.status_text))
        assertNull(Launch.service.management)
    }

    @Test
    fun protocolLabelsMarkTheChoiceAndIkev2OpensTheServerList() {
        val auto = home.findViewById<TextView>(R.id.hello_type_auto)
        val udp = home.findViewById<TextView>(R.id.hello_type_udp)
        val ikev2 = home.findViewById<TextView>(R.id.hello_type_ikev2)
        // Picking a label disables it and darkens its text, while the others stay clickable in the
        // lighter colour. UDP opens no screen.
        udp.performClick()
        assertFalse(udp.isClickable)
        assertEquals(home.getColor(R.color.black_80), udp.currentTextColor)
        assertTrue(auto.isClickable)
        assertEquals(home.getColor(R.color.black_50), auto.currentTextColor)
        assertNull(shadowOf(home).nextStartedActivity)

        // IKEv2 is selected in the same way and also opens the server list.
        ikev2.performClick()
        assertFalse(ikev2.isClickable)
        assertTrue(udp.isClickable)
        assertEquals(HelloServerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}

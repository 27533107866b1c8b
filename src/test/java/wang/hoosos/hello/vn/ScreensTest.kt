/*
 * Robolectric tests of the screens reached from home: the connected dialog and report, the about
 * screen, the server list, settings with its app list, and the rating dialog. Each test opens the
 * next screen from the intent the previous one started, checking its class. Connections are faked
 * by pushing states into VpnStatus, which bypasses the gate.
 */
package wang.hoosos.hello.vn

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus
import hellovpn.AppPrefs
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import wang.hoosos.hello.vn.app.HelloViewModel
import wang.hoosos.hello.vn.app.about.IllustrateUsActivity
import wang.hoosos.hello.vn.app.proxy.HelloAppActivity
import wang.hoosos.hello.vn.app.report.ConnectedActivity
import wang.hoosos.hello.vn.app.report.ReportActivity
import wang.hoosos.hello.vn.app.servers.HelloServerActivity
import wang.hoosos.hello.vn.app.setting.HelloSettingActivity
import wang.hoosos.hello.vn.bean.AppItem

@RunWith(RobolectricTestRunner::class)
class ScreensTest : OnHome() {

    /** Opens the screen that [from] started last, checking that it is [screen]. */
    private fun <T : Activity> open(screen: Class<T>, from: Activity = home): T {
        // Reads that activity's queue, so it must be called once per start and in order.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun navigate(activity: Activity, toolbar: Int) {
        // The navigation icon is the toolbar's only ImageButton, so clicking it runs the
        // navigation listener; finding more or fewer than one fails single().
        val bar = activity.findViewById<Toolbar>(toolbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
    }

    private fun connect() {
        // CONNECTING followed by CONNECTED skips the wait, and idle(0) lets home react to both.
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_START)
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED)
        Launch.idle(0)
    }

    private fun assertServerShown(screen: Activity) {
        // Both report screens must show the address, country name and flag of the server recorded
        // as last connected.
        val server = vm.lastConnectedServer
        assertEquals(server.addr, text(screen, R.id.report_ip))
        assertEquals(server.toCountryName(), text(screen, R.id.report_country))
        val flag = screen.findViewById<ImageView>(R.id.item_icon).drawable
        assertEquals(server.toDrawable(), shadowOf(flag).createdFromResId)
    }

    @Test
    fun connectedDialogCountsDownIntoTheConnectedReport() {
        connect()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog starts a countdown near seven seconds, so 6 or 7 is accepted depending on
        // whether a tick has already passed; seven seconds later it must be closed.
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_booster_time).text.toString().toInt() in 6..7)
        Launch.idle(7)
        assertFalse(dialog.isShowing)

        val connected = open(ConnectedActivity::class.java)
        assertTrue(connected.intent.getBooleanExtra("SHOW_INS", false))
        assertServerShown(connected)
        // Speed is the difference between two byte-count reports: 4000 − 1000 = 3000 B in and 6000
        // − 1000 = 5000 B out, shown as 3.0 and 5.0 kB /s.
        VpnStatus.updateByteCount(1000, 1000)
        VpnStatus.updateByteCount(4000, 6000)
        Launch.idle(0)
        assertEquals("3.0 kB /s", text(connected, R.id.connected_speed_download))
        assertEquals("5.0 kB /s", text(connected, R.id.connected_speed_upload))
        // Two seconds later the duration must differ, which shows it is updated while the screen
        // is open.
        val duration = text(connected, R.id.report_duration)
        Launch.idle(2)
        assertNotEquals(duration, text(connected, R.id.report_duration))
    }

    @Test
    fun reportFromTheMenuShowsServerLanguageDeviceAndDuration() {
        connect()
        // After an hour connected, the duration must read 01:00:00.
        Launch.idle(3600)
        // The menu item action_servers is the one that opens the report.
        shadowOf(home).clickMenuItem(R.id.action_servers)
        val report = open(ReportActivity::class.java)
        assertServerShown(report)
        assertEquals(Locale.getDefault().language, text(report, R.id.report_la))
        assertEquals("Android", text(report, R.id.report_device))
        assertEquals("01:00:00", text(report, R.id.report_duration))
    }

    @Test
    fun aboutFromTheMenuClosesFromItsToolbar() {
        // The menu item action_location is the one that opens the about screen.
        shadowOf(home).clickMenuItem(R.id.action_location)
        val about = open(IllustrateUsActivity::class.java)
        navigate(about, R.id.illustrate_toolbar)
        assertTrue(about.isFinishing)
    }

    @Test
    fun serversLoadMergedWithTheFastestSelected() {
        val newYork = vm.servers.filter { it.country == "US" && it.city == "New York" }.single()
        assertEquals(2, newYork.size)
        // The server selected at start must have the lowest ping in the list.
        assertEquals(vm.servers.minOf { it.ping }, vm.helloServerLive.value!!.ping)
    }

    @Test
    fun pickedServerIsSavedShownAndKept() {
        home.findViewById<TextView>(R.id.mvpn_home_node_selected).performClick()
        val list = open(HelloServerActivity::class.java)
        val listView = list.findViewById<ListView>(R.id.viewPaper)
        // Rows are built straight from the adapter rather than the laid-out list, so every
        // position exists even if it would be off screen.
        val rows = (0 until listView.adapter.count).map { listView.adapter.getView(it, null, listView) }
        assertEquals(vm.servers.size, rows.size)
        val current = vm.helloServerLive.value!!
        // Exactly one row must be marked, and it must be the one for the selected server's
        // country.
        val marked = rows.filter { it.findViewById<RadioButton>(R.id.server_current).isChecked }
        assertEquals(current.toCountryName(), marked.single().findViewById<TextView>(R.id.server_country).text.toString())

        // Picking a server in another country makes the change show in the home label.
        val chosen = vm.servers.first { it.country != current.country }
        rows[vm.servers.indexOf(chosen)].performClick()
        assertTrue(list.isFinishing)
        Launch.idle(0)
        assertEquals(chosen.toCountryName(), text(home, R.id.mvpn_home_node_selected))
        // A new view model must read the choice back, which shows it was saved and not only held
        // in memory.
        assertEquals(chosen.addr, HelloViewModel(app).lastConnectedServer.addr)
    }

    private fun installApp(name: String, flags: Int) {
        // Registers a package with the shadow package manager; FLAG_SYSTEM marks the one the
        // settings list must leave out.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.$name"
            applicationInfo = ApplicationInfo().apply {
                packageName = "org.example.$name"
                nonLocalizedLabel = name
                this.flags = flags
            }
        })
    }

    private fun openSettings(): HelloSettingActivity {
        navigate(home, R.id.home_toolbar)
        return open(HelloSettingActivity::class.java)
    }

    @Test
    fun settingsListInstalledAppsButNotSystemOnes() {
        installApp("Notes", 0)
        installApp("Phone", ApplicationInfo.FLAG_SYSTEM)
        val settings = openSettings()
        settings.findViewById<TextView>(R.id.setting_apps).performClick()
        val apps = open(HelloAppActivity::class.java, settings)
        // One second of idling is given before the list is read, so entries that arrive after
        // setup are counted.
        Launch.idle(1)
        val adapter = apps.findViewById<ListView>(R.id.viewPaper).adapter
        val items = (0 until adapter.count).map { adapter.getItem(it) as AppItem }
        assertTrue(items.any { it.name == "Notes" })
        assertFalse(items.any { it.name == "Phone" })
        val list = apps.findViewById<ListView>(R.id.viewPaper)
        // Binds the row for Notes to check that its label is shown.
        val row = adapter.getView(items.indexOfFirst { it.name == "Notes" }, null, list)
        assertEquals("Notes", row.findViewById<TextView>(R.id.app_name).text.toString())
    }

    private fun rate(settings: Activity, star: Int): android.app.Dialog {
        // Opens the dialog, picks a star and presses OK; the dialog must close after OK.
        settings.findViewById<TextView>(R.id.setting_rate).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<ImageView>(star).performClick()
        dialog.findViewById<TextView>(R.id.rate_ok).performClick()
        assertFalse(dialog.isShowing)
        return dialog
    }

    @Test
    fun rateDialogSendsHighRatingsToTheStoreOnce() {
        val settings = openSettings()
        val dialog = rate(settings, R.id.rate_star_four)
        // The fourth star makes stars one and four use ic_round_star_rate_y_64 and leaves star
        // five on ic_round_star_rate_64.
        val stars = listOf(R.id.rate_star_one, R.id.rate_star_four, R.id.rate_star_five)
            .map { shadowOf(dialog.findViewById<ImageView>(it).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.ic_round_star_rate_y_64, R.drawable.ic_round_star_rate_y_64, R.drawable.ic_round_star_rate_64), stars)
        val store = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // A rating of four opens a view intent for this package's store page and records that the
        // user was sent there.
        assertTrue(store.dataString!!.endsWith("id=" + app.packageName))
        assertTrue(AppPrefs.isComment())

        // Once recorded, a later high rating shows the thanks toast and opens no store page.
        rate(settings, R.id.rate_star_five)
        assertNull(shadowOf(settings).nextStartedActivity)
        assertEquals("Thank you for your review", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rateDialogThanksLowRatingsAndCancels() {
        val settings = openSettings()
        // Two stars opens nothing, shows the thanks toast and leaves the flag unset.
        rate(settings, R.id.rate_star_two)
        assertNull(shadowOf(settings).nextStartedActivity)
        assertEquals("Thank you for your review", ShadowToast.getTextOfLatestToast())
        assertFalse(AppPrefs.isComment())

        settings.findViewById<TextView>(R.id.setting_rate).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Cancel closes the dialog without a rating.
        dialog.findViewById<TextView>(R.id.rate_cancel).performClick()
        assertFalse(dialog.isShowing)
    }
}

/*
 * A base screen that binds OpenVPNService from onStart to onStop and handles the consent step
 * before a connection. Subclasses override connectVpn. It is reached either at once, when
 * VpnService.prepare returns null because consent is already held, or from onActivityResult after
 * the user agrees. vpnParams returns the bound service, which is null until onServiceConnected and
 * again after onStop.
 */
package wang.hoosos.hello.vn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import de.blinkt.openvpn.core.OpenVPNService
import wang.hoosos.hello.vn.app.HelloActivity

/**
 * A screen that asks for the VPN permission and keeps OpenVPNService bound while it is shown.
 */
open class VPNActivity : HelloActivity() {

    private var service: OpenVPNService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as OpenVPNService.LocalBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /**
     * Asks for the VPN permission where it is not yet granted, then connects.
     */
    fun prepareVpn() {
        val intent = VpnService.prepare(this)
        if (intent == null) {
            connectVpn()
        } else {
            startActivityForResult(intent, REQUEST_VPN_PERMISSION)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refusal connects nothing, and results for other request codes are left to the
        // superclass.
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) {
            connectVpn()
        }
    }

    /**
     * The bound service, or null before the binding is made.
     */
    fun vpnParams(): OpenVPNService? = service

    open fun connectVpn() {}

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // Cleared by hand because unbindService does not call onServiceDisconnected, so the old
        // reference would otherwise stay.
        service = null
    }

    companion object {
        private const val REQUEST_VPN_PERMISSION = 70
    }
}

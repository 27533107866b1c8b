/*
 * Shows the last connected server's address, icon and country name, plus live download and upload
 * rates and a connection timer. Rates arrive through byteCountLive, observed for the activity's
 * lifecycle. The timer is a handler callback that reposts itself every second. onResume starts it
 * and onPause cancels it, so it only ticks while the screen is resumed.
 */
package wang.hoosos.hello.vn.app.report

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import de.blinkt.openvpn.core.OpenVPNService
import de.hdodenhof.circleimageview.CircleImageView

import util.HelloUtils
import hellovpn.StatusBarUtil

import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.app.HelloActivity
import wang.hoosos.hello.vn.app.HelloViewModel

/**
 * 连接后的报告活动， 会显示服务器IP地址，下载和上传的速率以及连接时间.
 */
class ConnectedActivity: HelloActivity() {
    /**
     * Set in onCreate, which always runs before onResume can reach updateDuration.
     */
    lateinit var helloViewModel: HelloViewModel
    lateinit var reportDuration: TextView
    /**
     * All timer posts go through this handler, so removeCallbacksAndMessages(null) in onPause
     * cancels the whole chain at once.
     */
    val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_connected)
        val toolbar = findViewById<Toolbar>(R.id.report_toolbar)
        this.setSupportActionBar(toolbar)
        // Sets the base class's topContainer field; bottomContainer is set the same way at the end
        // of onCreate.
        this.topContainer = findViewById(R.id.native_ad_container_hello)

        this.intent.getBooleanExtra("SHOW_INS", false)
        StatusBarUtil.makeStatusBarTransparent(this)
        StatusBarUtil.addStatusBarPadding(this, toolbar)
        toolbar.setNavigationOnClickListener { v ->
            this.finish()
        }

        this.helloViewModel = this.getHelloViewModel()

        val reportIp = findViewById<TextView>(R.id.report_ip)
        val iconView = findViewById<CircleImageView>(R.id.item_icon)
        val reportCountry = findViewById<TextView>(R.id.report_country)
        this.reportDuration = findViewById<TextView>(R.id.report_duration)

        val reportSpeedDownload = findViewById<TextView>(R.id.connected_speed_download)
        val reportSpeedUpload = findViewById<TextView>(R.id.connected_speed_upload)

        // Read once at creation, so these views do not follow later changes to lastConnectedServer
        // while the screen is open.
        reportIp.text = helloViewModel.lastConnectedServer.addr
        iconView.setImageResource(helloViewModel.lastConnectedServer.toDrawable())
        reportCountry.text = helloViewModel.lastConnectedServer.toCountryName()

        // 显示下载和上传的速率
        helloViewModel.byteCountLive.observe(this, { speeds ->
            ConnectedActivity.updateSpeed(reportSpeedDownload, reportSpeedUpload, speeds)
        })

        this.bottomContainer = findViewById(R.id.banner_ad_container_hello)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }


    override fun onResume() {
        super.onResume()
        // When HelloUtils.isStopped() is true no tick is scheduled, and the duration text stays as
        // the layout or the last tick left it.
        if (!HelloUtils.isStopped()) {
            this.updateDuration()
        }
    }

    /**
     * Writes the formatted elapsed time, then schedules tickDuration one second later, which calls
     * back here and forms a loop. With lastStartTime 0 the text is written once and the loop
     * stops.
     */
    fun updateDuration() {
        reportDuration.text = HelloUtils.formatElapsedTime(helloViewModel.lastStartTime)
        if (helloViewModel.lastStartTime != 0L) {
            handler.postDelayed({ ConnectedActivity.tickDuration(this) }, 1000)
        }
    }

    companion object{
        @JvmStatic
        fun tickDuration(activity: ConnectedActivity) {
            activity.updateDuration()
        }

        @JvmStatic
        fun updateSpeed(reportSpeedDownload: TextView, reportSpeedUpload: TextView, speeds: Array<Long>) {
            val downloadHR = OpenVPNService.humanReadableByteCount(speeds[2], true)
            val uploadHR = OpenVPNService.humanReadableByteCount(speeds[3], true)
            // Each formatted value gets " /s" appended, so the text reads as a per-second rate.
            reportSpeedDownload.text = "${downloadHR} /s"
            reportSpeedUpload.text = "${uploadHR} /s"
        }
    }
}

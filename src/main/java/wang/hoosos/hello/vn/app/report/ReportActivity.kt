/*
 * Shows a report for the last connected server: its address, icon, country name, device language,
 * a fixed device label and a running connection timer. The timer works like the connected
 * screen's. updateDuration writes the elapsed time and reposts itself every second through the
 * main-thread handler. onResume starts it unless HelloUtils reports the connection stopped, and
 * onPause cancels every pending post.
 */
package wang.hoosos.hello.vn.app.report

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

import util.HelloUtils
import hellovpn.StatusBarUtil

import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.app.HelloActivity
import wang.hoosos.hello.vn.app.HelloViewModel

/**
 * 报告页面，会显示服务器IP地址，语言，设备信息以及连接的时间.
 */
class ReportActivity: HelloActivity() {
    /**
     * Set in onCreate, before onResume can call updateDuration.
     */
    lateinit var helloViewModel: HelloViewModel
    lateinit var reportDuration: TextView
    /**
     * Holds the one-second timer posts; clearing it in onPause ends the loop.
     */
    val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_report)
        val toolbar = findViewById<Toolbar>(R.id.report_toolbar)
        this.setSupportActionBar(toolbar)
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

        // Taken once from lastConnectedServer and not refreshed while the screen is shown.
        reportIp.text = helloViewModel.lastConnectedServer.addr
        iconView.setImageResource(helloViewModel.lastConnectedServer.toDrawable())
        reportCountry.text = helloViewModel.lastConnectedServer.toCountryName()

        // 这里是报告独有的数据
        val reportLa = findViewById<TextView>(R.id.report_la)
        val reportDevice = findViewById<TextView>(R.id.report_device)
        // Shows only the language code of the default locale, for example "en", without country or
        // variant.
        reportLa.text = Locale.getDefault().getLanguage()
        reportDevice.text = "Android"

        this.bottomContainer = findViewById(R.id.banner_ad_container_hello)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }


    override fun onResume() {
        super.onResume()
        // With the connection stopped, no timer is started and the duration text is left
        // unchanged.
        if (!HelloUtils.isStopped()) {
            this.updateDuration()
        }
    }

    /**
     * Each call writes the elapsed time and, while lastStartTime is nonzero, posts tickDuration
     * 1000 ms later, which calls this again. A zero lastStartTime writes the text once and ends
     * the chain.
     */
    fun updateDuration() {
        reportDuration.text = HelloUtils.formatElapsedTime(helloViewModel.lastStartTime)
        if (helloViewModel.lastStartTime != 0L) {
            handler.postDelayed({ ReportActivity.tickDuration(this) }, 1000)
        }
    }

    companion object{
        @JvmStatic
        fun tickDuration(activity: ReportActivity) {
            activity.updateDuration()
        }
    }
}

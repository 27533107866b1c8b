/*
 * Drives the home screen of a VPN client. It shows the connection state from
 * HelloViewModel.stateLive, turns taps on the status area into start or stop requests, and shows
 * the chosen server from helloServerLive. Each state change swaps the drawables, the label and a
 * colored headline, changes a rotating background animation, and may start a once-per-second timer
 * in updateStatusTime that posts to the main-thread handler. The last observed state is cached in
 * statusCode so the click handler can pick an action. onPause stops the animation and every
 * pending timer post, and onResume restarts them only when AppPrefs.isReady() returns false.
 */
package wang.hoosos.hello.vn

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import hellovpn.AppLog
import hellovpn.AppPrefs
import hellovpn.StatusBarUtil
import util.HelloUtils

import app.dialog.CountdownDialog
import app.dialog.RateDialog

import wang.hoosos.hello.vn.app.HelloViewModel
import wang.hoosos.hello.vn.app.about.IllustrateUsActivity
import wang.hoosos.hello.vn.app.report.ConnectedActivity
import wang.hoosos.hello.vn.app.report.ReportActivity
import wang.hoosos.hello.vn.app.servers.HelloServerActivity
import wang.hoosos.hello.vn.app.setting.HelloSettingActivity

class MainActivity : VPNActivity() {

    private lateinit var statusMain: TextView
    private lateinit var statusLayout: View
    private lateinit var statusBackground: View
    private lateinit var statusIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var statusTime: TextView
    /**
     * The single rotation animation attached to statusBackground; the stateLive observer, onPause
     * and onResume change its duration and restart it.
     */
    private lateinit var rotate: RotateAnimation

    private lateinit var helloViewModel: HelloViewModel
    private lateinit var rateDialog: RateDialog
    private lateinit var connectedDialog: CountdownDialog

    /**
     * Time of the last accepted status-area click, in epoch milliseconds. The status area and the
     * server button both compare against it with an 800 ms window, but only the status area
     * updates it.
     */
    private var lastClickTime = 0L

    // 0: off, 1: connecting, 2: connected, 3: failed
    private var statusCode = 0
    /**
     * Index of the highlighted protocol label: 0 for auto, 1 for udp, 2 for tcp, 3 for ikev2. It
     * starts at 0, which matches typeAuto being made unclickable in onCreate.
     */
    private var selectedType = 0

    /**
     * Both counters are only incremented here: resumeCount on each onResume that restarts the
     * animation, and clickCount on each tap while connecting.
     */
    private var resumeCount = 0
    private var clickCount = 0

    /**
     * Main-looper handler that carries the one-second updateStatusTime reposts; onPause clears all
     * of its messages.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Countdown format for the first 30 seconds; a remaining value of 7 gives "00:07".
     */
    private val TIME_FORMAT = "00:%02d"

    // Bắt đầu kết nối VPN thật
    override fun connectVpn() {
        // Hands the connection parameters from vpnParams() to the view model; the resulting state
        // changes arrive through stateLive.
        helloViewModel.startVpn(vpnParams())
    }

    // Bật tắt kết nối VPN
    private fun toggleConnection() {
        // The connecting tap and the connected tap both come here, and it always asks the view
        // model to stop.
        helloViewModel.stopVpn()
    }

    @SuppressLint("SetTextI18n")
    private fun updateStatusTime() {
        // In state 1 with a known connectedAt it shows a countdown from 30 seconds. In state 2 it
        // shows an elapsed-time clock, and otherwise it hides the label. The first two branches
        // repost themselves every second, so each call starts its own chain that runs until the
        // state or the elapsed time ends it.
        if (helloViewModel.stateLive.value == 1 &&
            helloViewModel.connectedAt != 0L
        ) {
            val currentTime = System.currentTimeMillis()
            // Whole seconds since connectedAt; for example, 12400 ms elapsed gives 12 and the
            // label reads "00:18".
            val elapsed = (currentTime - helloViewModel.connectedAt) / 1000

            // At elapsed 30 the label shows "00:00" and one more post is made. From 31 on no post
            // is made, so the countdown stops and the last text stays visible.
            if (elapsed <= 30) {
                statusTime.text = String.format(TIME_FORMAT, 30 - elapsed)
                statusTime.visibility = View.VISIBLE
                handler.postDelayed({ updateStatusTime() }, 1000)
            }
        } else if (helloViewModel.stateLive.value == 2) {
            // Elapsed text computed from lastStartTime by HelloUtils; reposting continues for as
            // long as the state is 2.
            statusTime.text = HelloUtils.formatElapsedTime(helloViewModel.lastStartTime)
            statusTime.visibility = View.VISIBLE
            handler.postDelayed({ updateStatusTime() }, 1000)
        } else {
            // Any other state, or state 1 before connectedAt is set, resets and hides the label
            // without reposting.
            statusTime.text = "00:00"
            statusTime.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.home_toolbar)
        // Registering the toolbar as the action bar is what lets onCreateOptionsMenu inflate
        // menu_home into it.
        setSupportActionBar(toolbar)

        StatusBarUtil.makeStatusBarTransparent(this)
        StatusBarUtil.addStatusBarPadding(this, toolbar)

        // Setup Hamburger Menu
        toolbar.setNavigationOnClickListener {
            launchActivity(HelloSettingActivity::class.java)
        }
        topContainer = findViewById(R.id.native_ad_container_hello)
        bottomContainer = findViewById(R.id.banner_ad_container_hello)

        rateDialog = RateDialog(this)
        connectedDialog = CountdownDialog(this)
        // When the countdown dialog is dismissed, ConnectedActivity opens with SHOW_INS set to
        // true.
        connectedDialog.setOnDismissListener {
            launchActivity(ConnectedActivity::class.java, { it.putExtra("SHOW_INS", true) })
        }

        helloViewModel = getHelloViewModel()
        statusMain = findViewById(R.id.hello_vpn)
        statusLayout = findViewById(R.id.status_layout)
        statusBackground = findViewById(R.id.status_bg)
        statusIcon = findViewById(R.id.status_icon)
        statusText = findViewById(R.id.status_text)
        statusTime = findViewById(R.id.status_time)

        // The pivot is at the view's centre (0.5 of its own width and height), so the background
        // spins in place.
        rotate = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                AppLog.debug("setAnimationListener", "onAnimationStart")
            }

            override fun onAnimationEnd(animation: Animation?) {
                AppLog.debug("setAnimationListener", "onAnimationEnd")
            }

            override fun onAnimationRepeat(animation: Animation?) {
                AppLog.debug("setAnimationListener", "onAnimationRepeat")
            }
        })

        rotate.interpolator = LinearInterpolator()

        // One turn takes 8 s. An infinite repeat count repeats forever, and fillAfter keeps the
        // last angle if the animation is cancelled.
        rotate.duration = 8000
        rotate.repeatCount = Animation.INFINITE
        rotate.fillAfter = true
        // Each start waits 10 ms before the first turn.
        rotate.startOffset = 10

        // Attaching the animation to the view here lets the later rotate.start() calls in the
        // observer and in onResume run on statusBackground.
        statusBackground.animation = rotate

        statusLayout.setOnClickListener {
            val clickTime = System.currentTimeMillis()
            // Debounce: a click within 800 ms of the last accepted one is dropped. For example, a
            // tap at 1500 ms after one accepted at 1000 ms is ignored.
            if (clickTime - lastClickTime < 800) return@setOnClickListener
            lastClickTime = clickTime

            // Dispatches on the cached state: off and failed both call prepareVpn, and connecting
            // and connected both stop the VPN.
            when (statusCode) {
                0 -> {
                    prepareVpn()
                }

                1 -> {
                    clickCount++
                    toggleConnection()
                }

                2 -> {
                    toggleConnection()
                    // pendingReturn is set only when stopping from the connected state.
                    pendingReturn = true
                }

                3 -> {
                    prepareVpn()
                }
            }
        }

        // Stays false during the observer's first callback and becomes true after it. So a state
        // of 2 that is already present when the screen starts does not open the countdown dialog;
        // only a later change to 2 does.
        var toInit = false
        helloViewModel.stateLive.observe(this) { status ->
            statusCode = status
            when (status) {
                0 -> {
                    statusBackground.setBackgroundResource(R.drawable.hello_home_status_bg_off)
                    statusIcon.setImageResource(R.drawable.ic_home_off_36)
                    statusText.text = "START"
                    statusTime.visibility = View.GONE
                    statusTime.text = "00:00"
                    val off = getString(R.string.home_status_off)
                    val offColor = SpannableString(off)
                    // Colors the headline from index 7 to its end. The string resource must be at
                    // least 7 characters long, or setSpan throws.
                    offColor.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FF6200EE")),
                        7,
                        offColor.length,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    statusMain.text = offColor
                    // Cancelling and then starting restarts the spin at 6 seconds per turn.
                    rotate.cancel()
                    rotate.duration = 6000
                    rotate.start()
                }

                2 -> {
                    statusBackground.setBackgroundResource(R.drawable.hello_home_status_bg_on)
                    statusIcon.setImageResource(R.drawable.ic_home_on_36)
                    statusText.text = "ON"
                    val on = getString(R.string.home_status_on)
                    val onColor = SpannableString(on)
                    onColor.setSpan(
                        ForegroundColorSpan(Color.parseColor("#159554")),
                        7,
                        onColor.length,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    statusMain.text = onColor
                    // In the connected and failed states only the duration is set; the animation
                    // is not cancelled or restarted here.
                    rotate.duration = 6000
                    if (toInit) {
                        connectedDialog.startCountdown()
                    }
                }

                1 -> {
                    statusBackground.setBackgroundResource(R.drawable.hello_home_status_bg_ing)
                    statusIcon.setImageResource(R.drawable.ic_home_wait_36)
                    statusText.text = "WAIT"
                    val ing = getString(R.string.home_status_ing)
                    val ingColor = SpannableString(ing)
                    ingColor.setSpan(
                        ForegroundColorSpan(Color.parseColor("#F8A415")),
                        7,
                        ingColor.length,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    statusMain.text = ingColor
                    rotate.cancel()
                    // Connecting spins faster, at 2 seconds per turn, and starts the countdown
                    // chain in updateStatusTime.
                    rotate.duration = 2000
                    rotate.start()
                    updateStatusTime()
                }

                3 -> {
                    statusBackground.setBackgroundResource(R.drawable.hello_home_status_bg_off)
                    statusIcon.setImageResource(R.drawable.ic_home_off_36)
                    statusText.text = "FAIL"
                    statusTime.visibility = View.GONE
                    statusTime.text = "00:00"
                    val fail = getString(R.string.home_status_fail)
                    val failColor = SpannableString(fail)
                    failColor.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FF6200EE")),
                        7,
                        failColor.length,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    statusMain.text = failColor
                    rotate.duration = 6000
                }
            }
            toInit = true
        }

        val typeAuto = findViewById<TextView>(R.id.hello_type_auto)
        val typeUdp = findViewById<TextView>(R.id.hello_type_udp)
        val typeTcp = findViewById<TextView>(R.id.hello_type_tcp)
        val typeIkev2 = findViewById<TextView>(R.id.hello_type_ikev2)
        // Auto is the initial selection, so it starts unclickable.
        typeAuto.isClickable = false
        // Each protocol label follows one pattern. A tap on the current selection is ignored;
        // otherwise the new index is stored, the chosen label becomes unclickable in black_80, and
        // the other three become clickable in black_50.
        typeAuto.setOnClickListener {
            if (selectedType == 0) return@setOnClickListener
            selectedType = 0

            typeAuto.isClickable = false
            typeAuto.setTextColor(resources.getColor(R.color.black_80))
            typeUdp.isClickable = true
            typeUdp.setTextColor(resources.getColor(R.color.black_50))
            typeTcp.isClickable = true
            typeTcp.setTextColor(resources.getColor(R.color.black_50))
            typeIkev2.isClickable = true
            typeIkev2.setTextColor(resources.getColor(R.color.black_50))
        }
        typeUdp.setOnClickListener {
            if (selectedType == 1) return@setOnClickListener
            selectedType = 1

            typeAuto.isClickable = true
            typeAuto.setTextColor(resources.getColor(R.color.black_50))
            typeUdp.isClickable = false
            typeUdp.setTextColor(resources.getColor(R.color.black_80))
            typeTcp.isClickable = true
            typeTcp.setTextColor(resources.getColor(R.color.black_50))
            typeIkev2.isClickable = true
            typeIkev2.setTextColor(resources.getColor(R.color.black_50))
        }
        typeTcp.setOnClickListener {
            if (selectedType == 2) return@setOnClickListener
            selectedType = 2

            typeAuto.isClickable = true
            typeAuto.setTextColor(resources.getColor(R.color.black_50))
            typeUdp.isClickable = true
            typeUdp.setTextColor(resources.getColor(R.color.black_50))
            typeTcp.isClickable = false
            typeTcp.setTextColor(resources.getColor(R.color.black_80))
            typeIkev2.isClickable = true
            typeIkev2.setTextColor(resources.getColor(R.color.black_50))
        }
        typeIkev2.setOnClickListener {
            if (selectedType == 3) return@setOnClickListener
            selectedType = 3

            typeAuto.isClickable = true
            typeAuto.setTextColor(resources.getColor(R.color.black_50))
            typeUdp.isClickable = true
            typeUdp.setTextColor(resources.getColor(R.color.black_50))
            typeTcp.isClickable = true
            typeTcp.setTextColor(resources.getColor(R.color.black_50))
            typeIkev2.isClickable = false
            typeIkev2.setTextColor(resources.getColor(R.color.black_80))

            // Only the ikev2 label also opens the server list after switching.
            launchActivity(HelloServerActivity::class.java)
        }

        val serverView = findViewById<AppCompatButton>(R.id.mvpn_home_node_selected)
        helloViewModel.helloServerLive.observe(this) { server ->
            val bitmap = BitmapFactory.decodeResource(resources, server.toDrawable())
            serverView.text = server.toCountryName()
            val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
            // setCompoundDrawables uses each drawable's own bounds, so the flag is sized to 32×20
            // dp and the arrow to 32×32 dp first.
            drawable.setBounds(
                0,
                0,
                AppPrefs.dpToPx(this, 32),
                AppPrefs.dpToPx(this, 20)
            )
            val arrow =
                ContextCompat.getDrawable(this@MainActivity, R.drawable.hello_arrow_right_24)
                    ?.apply {
                        setBounds(
                            0,
                            0,
                            AppPrefs.dpToPx(this@MainActivity, 32),
                            AppPrefs.dpToPx(this@MainActivity, 32)
                        )
                    }
            // The flag goes on the start side and the arrow on the end side; if getDrawable
            // returns null, no arrow is shown.
            serverView.setCompoundDrawables(drawable, null, arrow, null)
        }
        serverView.setOnClickListener {
            val clickTime = System.currentTimeMillis()
            // Uses the same 800 ms window as the status area but does not update lastClickTime, so
            // taps on the button alone never reset the window.
            if (clickTime - lastClickTime < 800) return@setOnClickListener
            launchActivity(HelloServerActivity::class.java)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // action_location opens IllustrateUsActivity and action_servers opens ReportActivity;
            // returning false for any other item leaves it to default handling.
            R.id.action_location -> {
                launchActivity(IllustrateUsActivity::class.java)
                true
            }

            R.id.action_servers -> {
                launchActivity(ReportActivity::class.java)
                true
            }

            else -> false
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the spin and drops every pending updateStatusTime post, so no timer runs while
        // paused.
        rotate.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // The animation and timer restart, and resumeCount grows, only when isReady() returns
        // false; otherwise resume does nothing beyond the superclass call.
        if (AppPrefs.isReady()) {
        } else {
            resumeCount += 1
            rotate.start()
            updateStatusTime()
        }
    }
}

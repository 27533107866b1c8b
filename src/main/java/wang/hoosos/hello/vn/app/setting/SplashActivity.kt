/*
 * Shows a splash screen with a progress bar driven by a ValueAnimator, and opens MainActivity when
 * the animation ends. On each creation it raises a stored splash counter and starts SplashTasks.
 * The canNavigate flag is shared by the end listener and onDestroy. It makes sure only one of them
 * can open MainActivity.
 */
package wang.hoosos.hello.vn.app.setting

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import hellovpn.AppPrefs
import hellovpn.StatusBarUtil
import splash.SplashTasks
import wang.hoosos.hello.vn.MainActivity
import wang.hoosos.hello.vn.R
import wang.hoosos.hello.vn.app.HelloActivity

class SplashActivity : HelloActivity() {

    private var maxProgress = 0

    // Guards against opening MainActivity more than once
    private var canNavigate = true

    /**
     * Copies the animated value onto the bar. A nonzero maxProgress cuts the run short: cancel
     * also fires onAnimationEnd, which then navigates early.
     */
    private fun updateProgress(bar: ProgressBar, animator: ValueAnimator) {
        val progress = animator.animatedValue as Int
        bar.progress = progress
        if (maxProgress != 0 && progress > maxProgress) {
            this.animator.cancel()
        }
    }

    private lateinit var animator: ValueAnimator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        StatusBarUtil.makeStatusBarTransparent(this)
        StatusBarUtil.setStatusBarTransparentBasic(this)
        // The counter rises on every onCreate, including when the activity is recreated.
        AppPrefs.setSplashCounter(AppPrefs.getSplashCounter() + 1)

        SplashTasks.run(this)
        val progress: ProgressBar = findViewById<ProgressBar>(R.id.splash_progressbar)
        // The bar runs from 4 to 100 over 7000 ms. With the decelerating interpolator it fills
        // quickly at first and slows near 100.
        animator = ValueAnimator.ofInt(4, 100)
        animator.duration = 7000
        animator.interpolator = DecelerateInterpolator(1.2f)
        animator.addUpdateListener { a -> updateProgress(progress, a) }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (canNavigate) {
                    canNavigate = false
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
        animator.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A destroyed splash, such as one recreated by a rotation, leaves the navigation to its
        // successor.
        canNavigate = false
        // Cancelling fires onAnimationEnd. Clearing canNavigate first stops that callback from
        // opening MainActivity.
        animator.cancel()
    }

    /**
     * Back is ignored, so the splash can only be left through the animation's end.
     */
    override fun onBackPressed() {

    }
}

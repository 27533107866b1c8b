/*
 * Shows a dialog, which a tap outside does not close, that counts down from a 7000 ms timer and
 * closes itself at a random point before zero. startCountdown shows the dialog and starts the
 * timer. Each tick writes the whole seconds left into the bound text view, and detaching the
 * window cancels the timer.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.widget.TextView
import wang.hoosos.hello.vn.R

class CountdownDialog(context: Context) : Dialog(context) {

    init {
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        bindViews()
    }

    private lateinit var textView: TextView

    fun bindViews() {
        setContentView(R.layout.dialog_connected)
        setCanceledOnTouchOutside(false)
        textView = findViewById(R.id.dialog_booster_time)
    }

    private lateinit var timer: CountDownTimer
    fun startCountdown() {
        show()
        // The dialog closes early once fewer than this many seconds remain
        val stopSeconds: Int = (3..5).random()
        // The timer runs 7000 ms in total and ticks each second. With stopSeconds 4, the tick near
        // 3999 ms shows 3 and then closes the dialog.
        timer = object : CountDownTimer(6900 + 100, 1000) {
            override fun onFinish() {
                this@CountdownDialog.cancel()
            }

            override fun onTick(millisUntilFinished: Long) {
                textView.text = (millisUntilFinished / 1000).toString()
                if (millisUntilFinished < stopSeconds * 1000) {
                    timer.cancel()
                    this@CountdownDialog.cancel()
                }
            }
        }
        timer.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        timer.cancel()
    }
}

/*
 * Collects a one-to-five star rating in a dialog and acts on it when confirmed. Each star's click
 * listener repaints all five images, filling the stars up to and including itself, and records the
 * count in selectedStars. The confirm button reads that count together with a stored flag from
 * AppPrefs to choose between opening the app's Play Store listing and showing a toast. Both the
 * confirm and cancel buttons then close the dialog.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import hellovpn.AppPrefs
import wang.hoosos.hello.vn.R

class RateDialog(context: Context) : Dialog(context) {

    /**
     * Defaults to 2 before any tap, so confirming without tapping a star takes the toast path.
     */
    var selectedStars = 2
    init {
        initViews()
    }

    /**
     * Runs from init, so the listeners exist once the dialog is built. The layout must define all
     * five star ids plus rate_cancel and rate_ok, since the lookups are used without null checks.
     */
    fun initViews() {
        setContentView(R.layout.dialog_mark)
        setCanceledOnTouchOutside(false)

        val star1 = findViewById<ImageView>(R.id.rate_star_one)
        val star2 = findViewById<ImageView>(R.id.rate_star_two)
        val star3 = findViewById<ImageView>(R.id.rate_star_three)
        val star4 = findViewById<ImageView>(R.id.rate_star_four)
        val star5 = findViewById<ImageView>(R.id.rate_star_five)

        // The listeners differ only in where the filled drawable stops. Star N fills stars 1 to N,
        // resets the rest to the other drawable and sets selectedStars to N, so tapping star 3
        // after star 5 clears stars 4 and 5.
        star1.setOnClickListener {
            star1.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star2.setImageResource(R.drawable.ic_round_star_rate_64)
            star3.setImageResource(R.drawable.ic_round_star_rate_64)
            star4.setImageResource(R.drawable.ic_round_star_rate_64)
            star5.setImageResource(R.drawable.ic_round_star_rate_64)
            selectedStars = 1
        }
        star2.setOnClickListener {
            star1.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star2.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star3.setImageResource(R.drawable.ic_round_star_rate_64)
            star4.setImageResource(R.drawable.ic_round_star_rate_64)
            star5.setImageResource(R.drawable.ic_round_star_rate_64)
            selectedStars = 2
        }
        star3.setOnClickListener {
            star1.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star2.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star3.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star4.setImageResource(R.drawable.ic_round_star_rate_64)
            star5.setImageResource(R.drawable.ic_round_star_rate_64)
            selectedStars = 3
        }
        star4.setOnClickListener {
            star1.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star2.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star3.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star4.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star5.setImageResource(R.drawable.ic_round_star_rate_64)
            selectedStars = 4
        }
        star5.setOnClickListener {
            star1.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star2.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star3.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star4.setImageResource(R.drawable.ic_round_star_rate_y_64)
            star5.setImageResource(R.drawable.ic_round_star_rate_y_64)
            selectedStars = 5
        }

        val cancel = findViewById<View>(R.id.rate_cancel)
        cancel.setOnClickListener {
            cancel()
        }

        val ok = findViewById<View>(R.id.rate_ok)
        ok.setOnClickListener {
            // Only 4 or 5 stars open the store page, and only while isComment() is false. The
            // flag is set before the store opens; any other case gets the toast.
            if (selectedStars > 3 && !AppPrefs.isComment()) {
                AppPrefs.setComment(true)
                // The listing URL is built from this app's own package name, so it matches the
                // package the build is installed under.
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" +
                                context.packageName
                    )
                )
                context.startActivity(intent)
            } else {
                Toast.makeText(context, "Thank you for your review", Toast.LENGTH_SHORT).show()
            }
            // Runs on both branches, so every confirm closes the dialog.
            cancel()
        }
    }
}

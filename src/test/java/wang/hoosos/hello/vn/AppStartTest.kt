/*
 * Robolectric tests of start-up. The launcher intent opens the splash, which runs a timed
 * animation, counts itself, loads servers and opens home exactly once. A home screen reopened
 * without the splash is sent back through it. Time moves only when the main looper is idled, and
 * started screens are read from shadow queues.
 */
package wang.hoosos.hello.vn

import android.content.res.Configuration
import android.os.SystemClock
import android.widget.ProgressBar
import hellovpn.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wang.hoosos.hello.vn.app.setting.SplashActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Passed to configurationChange to recreate a screen the way a rotation would.
     */
    private val landscape = Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE }

    /**
     * Drains the application's queue of started activities; each read removes an entry, so later
     * checks only see newer starts.
     */
    private fun startedScreens() =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .map { it.component!!.className }.toList()

    @Test
    fun splashRunsSevenSecondsIntoHomeOnceAndIgnoresBack() {
        val start = SystemClock.uptimeMillis()
        // Showing the splash runs its animation frame by frame as the clock moves on.
        val splash = Launch.launcher()
        assertTrue(splash is SplashActivity)
        // setup idles the looper, so the whole splash run happens inside launcher(); the clock
        // must end between 7.0 and 7.5 s later.
        assertTrue(SystemClock.uptimeMillis() - start in 7000L..7500L)
        assertEquals(1, AppPrefs.getSplashCounter())
        assertTrue((splash as SplashActivity).getHelloViewModel().servers.isNotEmpty())
        assertEquals(100, splash.findViewById<ProgressBar>(R.id.splash_progressbar).progress)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // A second read that finds nothing shows home was started only once.
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(splash.isFinishing)

        val again = Robolectric.buildActivity(SplashActivity::class.java).create()
        // Each splash creation adds one to the stored counter, so the second one makes it 2.
        assertEquals(2, AppPrefs.getSplashCounter())
        // Back does nothing on the splash, so it must not finish.
        again.get().onBackPressed()
        assertFalse(again.get().isFinishing)

        // A splash recreated midway by a rotation opens home once.
        again.start().resume().configurationChange(landscape)
        // Eight seconds covers a full seven-second run after the recreated splash starts again.
        Launch.idle(8)
        assertEquals(listOf(MainActivity::class.java.name), startedScreens())
    }

    @Test
    fun returnToForegroundGoesThroughSplash() {
        Launch.host()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opening home directly, without the splash first, counts as a return to the foreground
        // and starts the splash with TO_FRONT.
        val toFront = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, toFront.component!!.className)
        assertTrue(toFront.getBooleanExtra("TO_FRONT", false))
        assertTrue(AppPrefs.isReady())

        // A second screen opened while one is visible is no return.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, toFront).setup()
        // A splash opened with TO_FRONT clears the ready flag and must finish once it is stopped.
        assertFalse(AppPrefs.isReady())
        splash.pause().stop()
        assertTrue(splash.get().isFinishing)

        // Nor is a rotation of the screen.
        home.configurationChange(landscape)
        assertFalse(SplashActivity::class.java.name in startedScreens())

        // Reset first, so the check below shows that stopping home itself sets the flag.
        home.get().pendingReturn = false
        home.pause().stop()
        assertTrue(home.get().pendingReturn)
        assertFalse(home.get().isFinishing)
    }
}

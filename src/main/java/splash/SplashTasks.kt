/*
 * Groups the splash screen's start-up steps. run calls getHelloViewModel only so that the model
 * gets created, and its result is ignored.
 */
package splash

import wang.hoosos.hello.vn.app.HelloActivity

/**
 * Start-up work run by the splash screen.
 */
object SplashTasks {

    /**
     * Has the app's HelloViewModel made, so the servers are read and one chosen before the home
     * screen opens.
     */
    fun run(activity: HelloActivity) {
        activity.getHelloViewModel()
    }
}

/*
 * Runs the app once under Robolectric: logs in through AppSession, launches the package's launcher
 * activity as MainActivity and lets queued main-looper work run. It then prints every visible
 * text. use closes the server when the block ends, even if something inside throws.
 */
package run

import com.taltator.flitrack.vts.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * The README's Run command: starts the server stand-in, logs in its first user, launches
 * MainActivity under Robolectric and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AppSession.start(app).use {
            // The !! throws when the manifest declares no launcher activity for the package.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            // Fifty rounds, each sleeping 20 ms and then running what is queued on the main
            // looper, give about one second for work handed over from other threads to be
            // processed before the screen is read.
            for (i in 0 until 50) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("==== ${activity.javaClass.simpleName} ====")
            AppSession.texts(activity.window.decorView).forEach { println(it) }
        }
    }
}

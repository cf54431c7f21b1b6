/*
 * Checks that the manifest's launcher intent names MainActivity, and that building MainActivity
 * from it leaves VTSApplication.getInstance() returning the Robolectric application and puts the
 * app name in the action bar.
 */
package com.taltator.flitrack.vts.main

import androidx.appcompat.app.AppCompatActivity
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.VTSApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartsMainActivityUnderTheApplication() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertSame(app, VTSApplication.getInstance())
        assertEquals(app.getString(R.string.app_name), (activity as AppCompatActivity).supportActionBar!!.title)
    }
}

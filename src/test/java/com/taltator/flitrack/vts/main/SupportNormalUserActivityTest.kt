/*
 * Checks the support screens for two logged-in users. For user 103 it checks
 * SupportNormalUserActivity's contact card, its mail intent and its full-screen logo panel. For
 * user 101 it opens SupportContactActivity as a sub-user and checks the intro text and the dial
 * intent. Each test starts its own stub session because the user differs, and stop closes
 * whichever server the test set. Clicks are judged by the intents Robolectric records as started,
 * so no other app is launched.
 */
package com.taltator.flitrack.vts.main

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.Screens
import com.taltator.flitrack.vts.extra.ExtraKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.AppSession
import stubs.server.FleetServer

@RunWith(RobolectricTestRunner::class)
class SupportNormalUserActivityTest {

    private lateinit var server: FleetServer

    @After
    fun stop() = server.close()

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun theContactCardMailsCallsAndShowsTheLogo() {
        server = AppSession.start(RuntimeEnvironment.getApplication(), "103")
        val support = Robolectric.buildActivity(SupportNormalUserActivity::class.java).setup().get()
        assertEquals("City Reseller Care", text(support, R.id.tvSupportPersonName))
        // The shown mail address is the same one the mail intent must carry below.
        assertEquals("care@city-reseller.example", text(support, R.id.tvSupportMailValue))
        // no phone number: only the mail row
        assertFalse(Screens.shown(support.findViewById(R.id.tvSupportMobile)))

        support.findViewById<View>(R.id.viewMailClick).performClick()
        val mail = shadowOf(support).nextStartedActivity
        // The mail row must start ACTION_SENDTO with a mailto: URI built from the address on the
        // card.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:care@city-reseller.example", mail.dataString)

        // Tapping the profile image opens the full-screen panel; the logo arrives asynchronously,
        // so the test waits for a bitmap and for the progress view to hide.
        support.findViewById<View>(R.id.ivSupportPersonProfile).performClick()
        assertTrue(Screens.shown(support.findViewById(R.id.panelImageFullScreen)))
        Screens.waitUntil("the logo") { (support.findViewById<ImageView>(R.id.ivFullScreen).drawable as? BitmapDrawable) != null }
        Screens.waitUntil("the progress gone") { !Screens.shown(support.findViewById(R.id.imageProgress)) }
        // The server must have recorded the image request for id 7.
        assertNotNull(server.last("jsp/showimage.jsp?imageId=7"))

        support.findViewById<View>(R.id.ivClose).performClick()
        assertFalse(Screens.shown(support.findViewById(R.id.panelImageFullScreen)))
    }

    @Test
    fun theContactScreenTellsASubUserAndDials() {
        server = AppSession.start(RuntimeEnvironment.getApplication(), "101")
        // Setting IS_SUB_USER to true selects the sub-user intro string that is checked next.
        val intent = Intent(RuntimeEnvironment.getApplication(), SupportContactActivity::class.java).putExtra(ExtraKeys.IS_SUB_USER, true)
        val contact = Robolectric.buildActivity(SupportContactActivity::class.java, intent).setup().get()
        assertEquals(contact.getString(R.string.support_intro_sub_user), text(contact, R.id.tvSupportIntro))
        assertEquals("Fleet Support Desk", text(contact, R.id.tvSupportName))
        contact.findViewById<View>(R.id.tvSupportCall).performClick()
        val dial = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent must carry a tel: URI with the number in international form.
        assertEquals("tel:+911234567890", dial.dataString)
    }
}

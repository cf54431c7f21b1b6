package com.taltator.flitrack.vts

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test helpers: wait for the app to settle, read what a screen shows. */
object Screens {

    /** Runs the main looper until [done] holds; requests to the server stand-in answer meanwhile. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Lets posted work and layout passes run. */
    fun settle() {
        repeat(10) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The texts shown by the rows of the list. */
    fun rowTexts(list: RecyclerView): List<String> =
        (0 until list.childCount).map { i -> run.AppSession.texts(list.getChildAt(i)).joinToString(" | ") }

    /** Picks the menu entry [itemId] of the activity's options menu. */
    fun menu(activity: android.app.Activity, itemId: Int) {
        shadowOf(activity).clickMenuItem(itemId)
        settle()
    }

    fun clickRow(list: RecyclerView, position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    /** The message of the newest dialog, if it is showing. */
    fun dialogMessage(): String? {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        if (!dialog.isShowing) return null
        return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    fun shown(view: View?): Boolean = view != null && view.isShown
}

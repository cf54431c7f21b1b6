/*
 * Shows a layout as a full-screen panel window over an Activity and takes it away again. init,
 * reached through display, fetches the WindowManager and posts a delayed task. That task inflates
 * the layout, adds it as a window, wires the background tap to hide and close, and reports the
 * laid-out view once through the listener. dismiss and hide both go to remove, which cancels a
 * still-pending add and removes the view if it is attached. All posts go through one main-looper
 * handler, so the delayed task and its listener callbacks run on the main thread.
 */
package com.github.florent37.singledateandtimepicker.dialog

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import com.github.florent37.singledateandtimepicker.R

/**
 * Calling init again replaces view and windowManager, so remove only removes the newest view.
 */
class BottomSheetHelper(context: Context, private val layoutId: Int) {
    private val context: Context = context
    private var view: View? = null
    /**
     * The delayed add and its cancellation in remove both use this one handler, so
     * removeCallbacksAndMessages(null) drops only this instance's posts.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var windowManager: WindowManager? = null
    private var listener: Listener? = null

    /**
     * onClose is raised only by the background tap, not by dismiss or hide; onLoaded is raised
     * once per init with the inflated view.
     */
    interface Listener {
        fun onClose()
        fun onLoaded(view: View?)
    }

    /**
     * The window token is non-null only while the view is attached, so calling this before init has
     * added the view never reaches removeView.
     */
    private fun remove() {
        // A view still waiting to be added is not added any more.
        handler.removeCallbacksAndMessages(null)
        if (view?.windowToken != null) {
            windowManager?.removeView(view)
        }
    }

    fun dismiss() {
        remove()
    }

    fun display() {
        init()
    }

    fun hide() {
        remove()
    }

    fun init() {
        // The service is fetched whatever the context is, but it is used only when the delayed
        // task finds an Activity.
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Inflating and adding run 100 ms later on the main looper, and only when context is an
        // Activity; otherwise nothing is shown.
        handler.postDelayed({
            if (context is Activity) {
                // With a null root, the layout's own root params are dropped, so the window params
                // below set the size.
                view = LayoutInflater.from(context).inflate(layoutId, null, true)

                // Full-screen translucent panel that never takes key focus, so input stays with
                // the activity window.
                var params = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_APPLICATION_PANEL,
                    LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                )

                // flag the sheet's soft input mode as forward navigation when not already set
                if ((params.softInputMode and LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0) {
                    val tempParams = LayoutParams()
                    // copyFrom carries width, height, type, flags and format into the fresh
                    // object, which then replaces params with the forward-navigation bit added.
                    tempParams.copyFrom(params)
                    tempParams.softInputMode =
                        params.softInputMode or LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION
                    params = tempParams
                }

                // Once the view is attached it has a window token, which is what remove checks
                // before removing it.
                windowManager?.addView(view, params)

                // A background tap removes the window first, then notifies the listener.
                view?.findViewById<ViewGroup>(R.id.bottom_sheet_background)
                    ?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            hide()
                            listener?.onClose()
                        }
                    })

                // Registered after addView, so the first pre-draw comes from the layout pass of
                // the newly added window.
                view?.viewTreeObserver?.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Removed on first pre-draw so onLoaded fires once, after measure and layout;
                        // returning true lets that frame draw.
                        view?.viewTreeObserver?.removeOnPreDrawListener(this)
                        if (listener != null) listener?.onLoaded(view)
                        return true
                    }
                })
            }
        }, 100)
    }

    /**
     * The listener is read when callbacks fire, so setting it after init still applies.
     */
    fun setListener(listener: Listener): BottomSheetHelper {
        // Returns this so the call can be chained onto the constructor.
        this.listener = listener
        return this
    }
}

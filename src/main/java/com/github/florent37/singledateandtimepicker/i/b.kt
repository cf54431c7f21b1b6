package com.github.florent37.singledateandtimepicker.i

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
 * Calling j again replaces a and d, so k only removes the newest view.
 */
class b(context: Context, private val f: Int) {
    private val e: Context = context
    private var a: View? = null
    private val c = Handler(Looper.getMainLooper())
    private var d: WindowManager? = null
    private var b: Listener? = null

    interface Listener {
        fun a()
        fun b(view: View?)
    }

    /**
     * The window token is non-null only while the view is attached, so calling this before j has
     * added the view never reaches removeView.
     */
    private fun k() {
        // A view still waiting to be added is not added any more.
        c.removeCallbacksAndMessages(null)
        if (a?.windowToken != null) {
            d?.removeView(a)
        }
    }

    fun g() {
        k()
    }

    fun h() {
        j()
    }

    fun i() {
        k()
    }

    fun j() {
        d = e.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Inflating and adding run 100 ms later on the main looper, and only when e is an
        // Activity; otherwise nothing is shown.
        c.postDelayed({
            if (e is Activity) {
                // With a null root, the layout's own root params are dropped, so the window params
                // below set the size.
                a = LayoutInflater.from(e).inflate(f, null, true)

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
                    tempParams.copyFrom(params)
                    tempParams.softInputMode =
                        params.softInputMode or LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION
                    params = tempParams
                }

                d?.addView(a, params)

                // A background tap removes the window first, then notifies the listener.
                a?.findViewById<ViewGroup>(R.id.bottom_sheet_background)
                    ?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            i()
                            b?.a()
                        }
                    })

                a?.viewTreeObserver?.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Removed on first pre-draw so b.b fires once, after measure and layout;
                        // returning true lets that frame draw.
                        a?.viewTreeObserver?.removeOnPreDrawListener(this)
                        if (b != null) b?.b(a)
                        return true
                    }
                })
            }
        }, 100)
    }

    /**
     * The listener is read when callbacks fire, so setting it after j still applies.
     */
    fun l(listener: Listener): b {
        this.b = listener
        return this
    }
}

/*
 * An image view that sizes itself as a 20 dp square with a quarter of that as its end margin, for
 * a horizontal LinearLayout.
 */
package com.taltator.flitrack.vts.widgets

import android.content.Context
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView

/** A port's state icon in a fleet list row. */
class PortImageView(context: Context) : AppCompatImageView(context) {

    init {
        // At density 1.5 this gives 30 px and a margin of 7 px, because of integer division.
        val size = (20 * resources.displayMetrics.density).toInt()
        layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 4 }
    }
}

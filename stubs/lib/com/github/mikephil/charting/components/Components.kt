/* Stand-in for MPAndroidChart (see charts/LineChart.kt): the legend, description and axes of a chart. */
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    internal var textColorValue = Color.BLACK
    internal var textSizeValue = 10f

    fun setTextColor(color: Int) { textColorValue = color }
    /**
     * Kept as given, while the library clamps the size to 6–24 and turns dp into pixels.
     */
    fun setTextSize(size: Float) { textSizeValue = size }
}

class Legend : ComponentBase()

class Description : ComponentBase()

open class AxisBase : ComponentBase() {
    var valueFormatter: ValueFormatter? = null
    internal var granularityValue = 1f
    internal var granularityEnabled = false
    internal var maximum: Float? = null
    internal val limitLines = ArrayList<Float>()

    /**
     * The library's setGranularity also turns granularity on, but this stub doesn't.
     */
    fun setGranularity(value: Float) { granularityValue = value }
    fun setGranularityEnabled(enabled: Boolean) { granularityEnabled = enabled }
    fun setAxisMaximum(max: Float) { maximum = max }
    fun removeAllLimitLines() { limitLines.clear() }

    /** The label of a value: the formatter's, else the value itself. */
    internal fun label(value: Float): String = valueFormatter?.getFormattedValue(value) ?: value.toString()
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }
    var position = XAxisPosition.TOP
}

class YAxis : AxisBase() {
    internal var drawZeroLine = false

    fun setDrawZeroLine(draw: Boolean) { drawZeroLine = draw }
}

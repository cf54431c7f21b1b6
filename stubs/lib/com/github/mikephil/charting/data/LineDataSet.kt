/* Stand-in for MPAndroidChart (see charts/LineChart.kt): one line, its points and how it is drawn. */
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

class LineDataSet(values: List<Entry>, val label: String) : ILineDataSet {
    override var entries: List<Entry> = ArrayList(values)
    var fillDrawable: Drawable? = null
    internal var drawValues = true
    internal var drawIcons = true
    internal var highlightWidth = 1f
    internal var highlightDash: FloatArray? = null
    internal var highlightColor = Color.BLACK
    internal var circleColorValue = Color.BLUE
    internal var lineColor = Color.BLUE
    internal var lineWidthValue = 1f
    internal var circleRadiusValue = 4f
    internal var circleHole = true
    internal var valueTextSizeValue = 9f
    internal var filled = false
    internal var fillColorValue = Color.BLUE

    fun setValues(values: List<Entry>) { entries = ArrayList(values) }
    fun setDrawValues(draw: Boolean) { drawValues = draw }
    fun setDrawIcons(draw: Boolean) { drawIcons = draw }
    fun setHighlightLineWidth(width: Float) { highlightWidth = width }
    fun enableDashedHighlightLine(lineLength: Float, spaceLength: Float, phase: Float) {
        highlightDash = floatArrayOf(lineLength, spaceLength, phase)
    }
    fun setHighLightColor(color: Int) { highlightColor = color }
    fun setCircleColor(color: Int) { circleColorValue = color }
    fun setColor(color: Int) { lineColor = color }
    /**
     * Kept as given, while the library caps the width at 10 and turns dp into pixels.
     */
    fun setLineWidth(width: Float) { lineWidthValue = width }
    /**
     * The library ignores radii below 1 and turns dp into pixels.
     */
    fun setCircleRadius(radius: Float) { circleRadiusValue = radius }
    fun setDrawCircleHole(draw: Boolean) { circleHole = draw }
    fun setValueTextSize(size: Float) { valueTextSizeValue = size }
    fun setDrawFilled(draw: Boolean) { filled = draw }
    fun setFillColor(color: Int) { fillColorValue = color }
}

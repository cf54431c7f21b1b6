/* Stand-in for MPAndroidChart (see charts/LineChart.kt): the view drawn at the picked point. */
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.utils.MPPointF

open class MarkerView(context: Context?, layoutResource: Int) : RelativeLayout(context) {
    private var chart: LineChart? = null

    init {
        LayoutInflater.from(context).inflate(layoutResource, this, true)
    }

    fun setChartView(chart: LineChart) {
        this.chart = chart
    }

    /** Where the marker stands relative to the point, in pixels. */
    open fun getOffset(): MPPointF = MPPointF(0f, 0f)

    /** Draws the marker at the point (x, y) of the chart's canvas. */
    internal fun draw(canvas: Canvas, x: Float, y: Float) {
        measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        layout(0, 0, measuredWidth, measuredHeight)
        // Uses getOffset as it is, while the library calls getOffsetForDrawingAtPoint, which keeps
        // the marker inside the chart.
        val offset = getOffset()
        canvas.save()
        canvas.translate(x + offset.x, y + offset.y)
        draw(canvas)
        canvas.restore()
    }
}

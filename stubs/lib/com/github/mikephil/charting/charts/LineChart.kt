/*
 * Stand-in for the chart library MPAndroidChart, which no registry here serves: a line chart view
 * with the members the fuel graph calls. It draws its lines (with the fill, the point circles and
 * the axis labels) scaled into the view, animates them in, and on a tap picks the point nearest
 * to it, highlights it, shows the marker there and tells the OnChartValueSelectedListener.
 */
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

class LineChart(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    var data: LineData? = null
        set(value) {
            field = value
            picked = null
            invalidate()
        }
    val xAxis = XAxis()
    val legend = Legend()
    var description: Description? = Description()
    var marker: MarkerView? = null
    private val axisLeft = YAxis()
    private val axisRight = YAxis()
    private var noDataText = "No chart data available."
    private var listener: OnChartValueSelectedListener? = null
    private var visibleXRangeMinimum = 0f
    /** The part of the lines drawn so far (0..1) along x and along y, while they animate in. */
    private var shownX = 1f
    private var shownY = 1f
    private var picked: Pair<Int, Entry>? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
    }

    fun getAxisLeft(): YAxis = axisLeft

    fun getAxisRight(): YAxis = axisRight

    fun setOnChartValueSelectedListener(listener: OnChartValueSelectedListener) {
        this.listener = listener
    }

    fun setNoDataText(text: String) {
        noDataText = text
    }

    /** Shows the whole chart again; this chart has no zoom, so the whole chart is always shown. */
    fun fitScreen() {
        visibleXRangeMinimum = 0f
        invalidate()
    }

    fun setVisibleXRangeMinimum(range: Float) {
        visibleXRangeMinimum = range
    }

    /** Forgets the lines and the picked point. */
    fun clear() {
        data = null
    }

    fun notifyDataSetChanged() {
        data?.notifyDataChanged()
        invalidate()
    }

    fun animateX(durationMillis: Int) = animate(durationMillis) { shownX = it }

    fun animateY(durationMillis: Int) = animate(durationMillis) { shownY = it }

    private fun animate(durationMillis: Int, step: (Float) -> Unit) {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = durationMillis.toLong()
        animator.addUpdateListener {
            step(it.animatedValue as Float)
            invalidate()
        }
        animator.start()
    }

    /**
     * Child views are never laid out here, unlike MPAndroidChart, which lays out each child over
     * the chart's bounds.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    private val left get() = paddingLeft + 48f
    private val right get() = width - paddingRight - 16f
    private val top get() = paddingTop + 16f
    private val bottom get() = height - paddingBottom - 40f

    private fun yMax(data: LineData) = axisLeft.maximum ?: data.yMax
    private fun yMin(data: LineData) = minOf(0f, data.yMin)

    /** The screen point of an entry. */
    private fun px(data: LineData, e: Entry): Float {
        val span = maxOf(data.xMax - data.xMin, visibleXRangeMinimum, 1f)
        return left + (e.x - data.xMin) / span * (right - left)
    }

    private fun py(data: LineData, e: Entry): Float {
        val span = maxOf(yMax(data) - yMin(data), 1e-6f)
        return bottom - (e.y - yMin(data)) / span * (bottom - top) * shownY
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data
        if (data == null || data.getDataSetCount() == 0) {
            paint.color = axisLeft.textColorValue
            paint.textSize = 36f
            canvas.drawText(noDataText, left, height / 2f, paint)
            return
        }
        drawAxes(canvas, data)
        for (i in 0 until data.getDataSetCount()) {
            val set = data.getDataSetByIndex(i) as LineDataSet
            val shown = set.entries.filter { it.x <= data.xMin + (data.xMax - data.xMin) * shownX }
            if (shown.isEmpty()) continue
            val line = Path()
            shown.forEachIndexed { n, e -> if (n == 0) line.moveTo(px(data, e), py(data, e)) else line.lineTo(px(data, e), py(data, e)) }
            if (set.filled) {
                val area = Path(line)
                area.lineTo(px(data, shown.last()), bottom)
                area.lineTo(px(data, shown.first()), bottom)
                area.close()
                canvas.save()
                canvas.clipPath(area)
                set.fillDrawable?.let {
                    it.setBounds(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
                    it.draw(canvas)
                } ?: canvas.drawColor(set.fillColorValue)
                canvas.restore()
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = set.lineWidthValue
            paint.color = set.lineColor
            canvas.drawPath(line, paint)
            paint.style = Paint.Style.FILL
            for (e in shown) {
                paint.color = set.circleColorValue
                canvas.drawCircle(px(data, e), py(data, e), set.circleRadiusValue, paint)
                if (set.drawValues) {
                    paint.textSize = set.valueTextSizeValue * 3
                    canvas.drawText(e.y.toString(), px(data, e), py(data, e) - set.circleRadiusValue * 2, paint)
                }
            }
        }
        picked?.let { (index, e) ->
            val set = data.getDataSetByIndex(index) as LineDataSet
            paint.style = Paint.Style.STROKE
            paint.color = set.highlightColor
            paint.strokeWidth = set.highlightWidth
            paint.pathEffect = set.highlightDash?.let { DashPathEffect(floatArrayOf(it[0], it[1]), it[2]) }
            canvas.drawLine(px(data, e), top, px(data, e), bottom, paint)
            paint.pathEffect = null
            marker?.draw(canvas, px(data, e), py(data, e))
        }
    }

    private fun drawAxes(canvas: Canvas, data: LineData) {
        paint.style = Paint.Style.FILL
        if (xAxis.isEnabled) {
            paint.color = xAxis.textColorValue
            paint.textSize = xAxis.textSizeValue * 3
            val step = maxOf(1, ((data.xMax - data.xMin) / 5).toInt())
            var x = data.xMin
            while (x <= data.xMax) {
                val y = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) bottom + paint.textSize else top
                canvas.drawText(xAxis.label(x), px(data, Entry(x, 0f)), y, paint)
                x += step
            }
        }
        if (axisLeft.isEnabled) {
            paint.color = axisLeft.textColorValue
            paint.textSize = axisLeft.textSizeValue * 3
            for (i in 0..4) {
                val value = yMin(data) + (yMax(data) - yMin(data)) * i / 4
                canvas.drawText(axisLeft.label(value), paddingLeft.toFloat(), py(data, Entry(0f, value)), paint)
            }
            if (axisLeft.drawZeroLine) canvas.drawLine(left, py(data, Entry(0f, 0f)), right, py(data, Entry(0f, 0f)), paint)
        }
    }

    /** A tap picks the point nearest to it along x. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) return true
        val data = data ?: return true
        var best: Pair<Int, Entry>? = null
        for (i in 0 until data.getDataSetCount()) {
            for (e in data.getDataSetByIndex(i).entries) {
                // The nearest point is chosen by horizontal distance alone across all data sets,
                // and the first one found is kept on ties. MPAndroidChart, when several sets hold
                // a value near the tapped x, chooses among them by on-screen distance in both x
                // and y.
                if (best == null || kotlin.math.abs(px(data, e) - event.x) < kotlin.math.abs(px(data, best.second) - event.x)) best = i to e
            }
        }
        picked = best
        invalidate()
        // In this stub onNothingSelected comes only when there are no entries at all. A repeated
        // tap on the picked point picks it again and calls onValueSelected once more.
        // MPAndroidChart instead clears the highlight on such a tap and calls onNothingSelected.
        if (best == null) listener?.onNothingSelected()
        else listener?.onValueSelected(best.second, Highlight(best.second.x, best.second.y, best.first))
        return true
    }
}

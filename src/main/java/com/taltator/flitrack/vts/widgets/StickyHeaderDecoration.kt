/*
 * Reserves room above the rows that start a group and, after the rows are drawn, draws the group's
 * header there through one reused header view. The callback must answer for any adapter position:
 * isHeader marks a group's first row, and the title and values must be those of the position's
 * group. This matters because the pinned header asks for them with the first visible row, which
 * need not start a group.
 */
package com.taltator.flitrack.vts.widgets

import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R

/**
 * Day headers over a list: a row that starts a group gets [headerHeight] px of room above it, where
 * the header layout (a title and the group's values) is drawn. When [sticky], the header of the
 * group at the top stays pinned until the next header pushes it up.
 */
class StickyHeaderDecoration(
    private val headerLayout: Int,
    private val headerHeight: Int,
    private val sticky: Boolean,
    private val callback: HeaderCallback
) : RecyclerView.ItemDecoration() {

    interface HeaderCallback {
        fun getHeaderValues(position: Int): ArrayList<String>
        fun isHeader(position: Int): Boolean
        fun getHeaderTitle(position: Int): String
    }

    /**
     * Inflated once and never attached to the list; it is refilled, measured and laid out before
     * each draw.
     */
    private var header: View? = null

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // NO_POSITION marks a row being removed, which gets no room.
        if (position != RecyclerView.NO_POSITION && callback.isHeader(position)) outRect.top = headerHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val top = when {
                // With sticky, the first visible child always gets a header at the top, whether or
                // not it starts a group.
                sticky && i == 0 -> {
                    // pinned, unless the next group's header comes up against it
                    val next = parent.getChildAt(1)
                    val nextPosition = next?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
                    if (nextPosition != RecyclerView.NO_POSITION && callback.isHeader(nextPosition))
                        // With headerHeight 40 and the next row's top at 60, this gives 60 - 80 =
                        // -20, so the pinned header is drawn 20 px above the list's top. At 100 it
                        // gives 20, which is kept at 0. The pinned header's bottom thus meets the
                        // top of the next header, which sits headerHeight above its row.
                        minOf(0, next.top - 2 * headerHeight) else 0
                }
                // The header fills the room that getItemOffsets reserved above this row.
                callback.isHeader(position) -> child.top - headerHeight
                else -> continue
            }
            // The header is drawn at once, because the next child refills the same view.
            val view = headerView(parent, position)
            c.save()
            c.translate(0f, top.toFloat())
            view.draw(c)
            c.restore()
        }
    }

    /** The header layout filled for the group of [position] and laid out at the list's width. */
    private fun headerView(parent: RecyclerView, position: Int): View {
        val view = header ?: LayoutInflater.from(parent.context).inflate(headerLayout, parent, false).also { header = it }
        view.findViewById<TextView>(R.id.tvHeaderTitle).text = callback.getHeaderTitle(position)
        val values = callback.getHeaderValues(position)
        val texts = view.findViewById<ViewGroup>(R.id.layHeaderValues)
        // Each child of the values layout must be a TextView. With three texts and two values the
        // third shows empty, and extra values are not shown.
        for (i in 0 until texts.childCount) (texts.getChildAt(i) as TextView).text = values.getOrElse(i) { "" }
        view.measure(
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY)
        )
        // A view that is never attached must be measured and laid out by hand before it is drawn.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return view
    }
}

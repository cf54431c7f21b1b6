/*
 * Binds daily travel report rows through BaseListAdapter's layout and bind hooks. Distance and
 * average speed are formatted through string resources, and a tap hands the row's position and
 * item to one optional listener.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.View
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.DailyTravelItem
import com.taltator.flitrack.vts.widgets.BaseListAdapter

/** The stops of a daily travel report; a tap hands on the row. */
class DailyTravelAdapter(private val context: Context) : BaseListAdapter<DailyTravelItem>() {

    /**
     * Null until a listener is set; taps before then do nothing.
     */
    private var onItemClick: ((Int, DailyTravelItem) -> Unit)? = null

    fun setOnItemClickListener(listener: (Int, DailyTravelItem) -> Unit) {
        onItemClick = listener
    }

    override fun getLayoutResId(): Int = R.layout.lay_daily_travel_item

    override fun bindView(itemView: View, item: DailyTravelItem, position: Int) {
        itemView.findViewById<TextView>(R.id.tvDateTime).text = item.dateTime
        itemView.findViewById<TextView>(R.id.tvLocation).text = item.location
        // Distance and average speed go in as format arguments, so how they read on screen is
        // decided by the string resources.
        itemView.findViewById<TextView>(R.id.tvDistance).text = context.getString(R.string.distance_value, item.distance)
        itemView.findViewById<TextView>(R.id.tvAvgSpeed).text = context.getString(R.string.avg_speed_value, item.avgSpeed)
        itemView.findViewById<TextView>(R.id.tvIgnition).text = item.ignition
        // The click listener is set again on every bind, so a recycled row reports the item now
        // bound to it and the position it had at bind time.
        itemView.setOnClickListener { onItemClick?.invoke(position, item) }
    }
}

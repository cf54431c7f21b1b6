/*
 * Binds travel summary rows, with nullable items, into four lines: vehicle, trips with distance,
 * running, idle and stop times, and speeds, all formatted through string resources. A tap hands
 * the bound position and item to an optional listener.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.View
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.TravelSummaryItem
import com.taltator.flitrack.vts.widgets.BaseListAdapter

/** One row per vehicle of the travel summary, searchable by vehicle number; a tap hands on the row. */
class TravelSummaryAdapter(private val context: Context) : BaseListAdapter<TravelSummaryItem?>() {

    private var onItemClick: ((Int, TravelSummaryItem?) -> Unit)? = null

    init {
        // A null row maps to an empty text.
        setTextMapper { it?.vehicleNumber ?: "" }
    }

    fun setOnItemClick(listener: (Int, TravelSummaryItem?) -> Unit) {
        onItemClick = listener
    }

    /**
     * Does the same as BaseListAdapter's setItems.
     */
    fun updateItems(items: ArrayList<TravelSummaryItem?>) = setItems(items)

    override fun getLayoutResId(): Int = R.layout.lay_travel_summary_item

    override fun bindView(itemView: View, item: TravelSummaryItem?, position: Int) {
        // For a null item, binding returns before any view is touched.
        item ?: return
        itemView.findViewById<TextView>(R.id.tvVehicleNumber).text = item.vehicleNumber
        itemView.findViewById<TextView>(R.id.tvTravelDistance).text =
            context.getString(R.string.summary_trips_distance, item.trips, item.distance, item.speedUnit.substringBefore("/"))
        itemView.findViewById<TextView>(R.id.tvTravelTimes).text =
            context.getString(R.string.travel_times, item.runningTime, item.idleTime, item.stopTime)
        itemView.findViewById<TextView>(R.id.tvTravelSpeeds).text =
            context.getString(R.string.travel_speeds, item.maxSpeed, item.avgSpeed, item.speedUnit)
        // The position is the one given at bind time.
        itemView.setOnClickListener { onItemClick?.invoke(position, item) }
    }
}

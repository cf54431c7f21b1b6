/*
 * Holds its own copy of a trip list, fills one row per trip, and hands the tapped trip to the
 * listener. setTrips replaces the copy and redraws, and clearTrips empties it. getItem and
 * getHeaderText read by position, so callers must pass positions below getItemCount.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.extra.DateUtils
import com.taltator.flitrack.vts.models.TripWisePlaybackItem
import java.util.Date

/** The trips of a playback range, one row each (times, distance, duration, alerts); a tap plays the trip. */
class TripWiseAdapter(private val context: Context, private val listener: OnTripClickListener) :
    RecyclerView.Adapter<TripWiseAdapter.TripViewHolder>() {

    /**
     * Implemented by the screen that plays a trip; it is called from a row's click.
     */
    interface OnTripClickListener {
        fun onTripClick(trip: TripWisePlaybackItem.Trip)
    }

    /**
     * A separate list, so changes to the caller's list don't reach the rows until setTrips is
     * called again.
     */
    private val trips = ArrayList<TripWisePlaybackItem.Trip>()

    /**
     * Replaces every row at once and redraws them all; an empty list leaves the view empty.
     */
    fun setTrips(list: List<TripWisePlaybackItem.Trip>) {
        trips.clear()
        trips.addAll(list)
        notifyDataSetChanged()
    }

    fun clearTrips() {
        trips.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): TripWisePlaybackItem.Trip = trips[position]

    /** The title of the day header above the trip: its start date. */
    fun getHeaderText(position: Int): String = trips[position].startDate

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TripViewHolder(LayoutInflater.from(context).inflate(R.layout.lay_playback_trip_item, parent, false))

    override fun onBindViewHolder(holder: TripViewHolder, position: Int) {
        val trip = trips[position]
        // The user's time pattern is read on every bind, so a changed setting shows on the next
        // redraw; both ends of the trip use it, giving "start - end".
        val timeFormat = AppPrefs.getInstance(context).userTimeFormat
        holder.itemView.findViewById<TextView>(R.id.tvTripTime).text =
            DateUtils.format(timeFormat, Date(trip.startMillis)) + " - " + DateUtils.format(timeFormat, Date(trip.endMillis))
        // Two decimals in the device locale: 12.3456 shows as 12.35, with a comma where that is
        // the decimal mark.
        holder.itemView.findViewById<TextView>(R.id.tvTripKm).text = String.format("%.2f", trip.totalDistance)
        holder.itemView.findViewById<TextView>(R.id.tvTripDuration).text = trip.totalDuration
        holder.itemView.findViewById<TextView>(R.id.tvTripAlerts).text = trip.alerts.size.toString()
        // The position is read when the row is tapped, not at bind, so a row that has moved still
        // reports the trip it now shows.
        holder.itemView.setOnClickListener { listener.onTripClick(trips[holder.adapterPosition]) }
    }

    override fun getItemCount() = trips.size

    class TripViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

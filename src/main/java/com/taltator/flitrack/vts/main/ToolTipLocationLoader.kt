/*
 * Fills the tooltip's location text for one TooltipItem. The address is resolved on the Default
 * dispatcher from the item's coordinates and stored location, then written to the ttLocation view
 * on the main thread. load suspends, so callers must run it inside a coroutine.
 */
package com.taltator.flitrack.vts.main

import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.LocationResolver
import com.taltator.flitrack.vts.models.TooltipItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ToolTipLocationLoader(
    private val activity: SingleVehicleActivity,
    private val tooltipItem: TooltipItem
) {

    suspend fun load() {
        // Resolve the address off the main thread, then show it in the tooltip
        val address = withContext(Dispatchers.Default) {
            LocationResolver.resolveLocation(
                activity,
                tooltipItem.getLAT(),
                tooltipItem.getLON(),
                tooltipItem.location
            )
        }

        withContext(Dispatchers.Main) {
            activity.findViewById<TextView>(R.id.ttLocation)!!.text = address
        }
    }
}

/*
 * Holds a vehicle's id, number, type and position, and is Serializable so the whole item can be
 * written out at once.
 */
package com.taltator.flitrack.vts.models

import java.io.Serializable

/** The vehicle a live view opens for ("openTooltipModel"): a row of the fleet list. */
class LiveTrackingItem(
    var vehicleId: Int = 0,
    var vehicleNumber: String? = null,
    var vehicleType: String? = null,
    var lat: Double? = null,
    var lon: Double? = null
) : Serializable {
    /**
     * Read-only upper-case aliases of lat and lon, matching TooltipItem's field names.
     */
    val LATITUDE: Double? get() = lat
    val LONGITUDE: Double? get() = lon
}

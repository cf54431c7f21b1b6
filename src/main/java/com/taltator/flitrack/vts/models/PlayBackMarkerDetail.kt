/*
 * Wraps any playback event in one shape, so that alerts, points, idles, stops, inactive periods
 * and flags can share one list.
 */
package com.taltator.flitrack.vts.models

/**
 * One entry of the playback's marker list: its time, type ("typeAlert", "typeDataPoint",
 * "typeIdle", "typeStop", "typeInactive", "typeFlag"), position in the list, the item it stands
 * for and its label (a number, or a flag's name).
 */
class PlayBackMarkerDetail<T>(val millis: Long, val type: String?, var index: Int, val item: T, val flagName: String?) {

    /**
     * Each getter casts item to one class and throws ClassCastException if the entry holds
     * another. Both flagItem and dataPointItem expect a Path.
     */
    val alertDetail get() = item as TripWisePlaybackItem.Trip.Alert
    val dataPointItem get() = item as TripWisePlaybackItem.Trip.Path
    val flagItem get() = item as TripWisePlaybackItem.Trip.Path
    val idleItem get() = item as TripWisePlaybackItem.Trip.Idle
    val inactiveItem get() = item as TripWisePlaybackItem.Inactive
    val stopItem get() = item as TripWisePlaybackItem.Stoppage
}

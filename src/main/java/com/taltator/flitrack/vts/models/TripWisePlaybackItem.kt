/*
 * Models a playback as Gson parses it. Trips, stoppages and inactive periods come in three
 * separate lists, and every path point, alert, idle, stop and inactive period inherits lat, lon
 * and a marker slot from MapPoint. Because every constructor parameter has a default, the class
 * has a no-argument constructor, so keys the answer lacks keep these defaults; only vehicleInfo
 * and tripInfo start null. PlayBackMarkerDetail wraps the nested types so they can share one list.
 */
package com.taltator.flitrack.vts.models

import com.google.android.gms.maps.model.LatLng

/**
 * A vehicle's playback over a range: its trips with their path points, alerts and idles, the stops
 * and inactive periods between them, the vehicle and the totals.
 */
class TripWisePlaybackItem(
    var trips: MutableList<Trip> = ArrayList(),
    var stoppages: ArrayList<Stoppage> = ArrayList(),
    var inactive: ArrayList<Inactive> = ArrayList(),
    var vehicleInfo: VehicleInfo? = null,
    var tripInfo: TripInfo? = null
) {

    /** A place on the map; the screen keeps the marker drawn for it. */
    open class MapPoint(var lat: Double = 0.0, var lon: Double = 0.0) {
        /**
         * Typed Any, so any marker object fits. Readers must cast it back, and it is null until
         * one is stored.
         */
        var marker: Any? = null

        /**
         * Builds a new LatLng on each call from the current lat and lon; a point never set gives
         * 0.0, 0.0.
         */
        fun position() = LatLng(lat, lon)
    }

    class VehicleInfo(var vehicleNumber: String = "", var speedUnit: String = "", var distanceUnit: String = "")

    /** The totals of the range: trips, distance, "HH:mm" time on trips, alerts. */
    class TripInfo(var trips: Int = 0, var distance: Double = 0.0, var time: String = "", var alerts: Int = 0)

    /** A trip's day totals, the same on each trip of that day (the trip list's headers). */
    class Trip(
        var startDate: String = "",
        var startMillis: Long = 0,
        var endMillis: Long = 0,
        var totalDistance: Double = 0.0,
        var totalDuration: String = "",
        var path: ArrayList<Path> = ArrayList(),
        var alerts: ArrayList<Alert> = ArrayList(),
        var idle: ArrayList<Idle> = ArrayList()
    ) {
        /**
         * Kept out of the constructor, starting at zero and empty. They match HeaderValues' four
         * counts in name and type.
         */
        var tripCount = 0
        var distanceCount = 0f
        var alertsCount = 0
        var timeCount = ""

        /** One recorded point: speed, odometer (km), heading, status and the address. */
        class Path(
            var millis: Long = 0,
            var time: String = "",
            var speed: String = "0",
            var km: Double = 0.0,
            var angle: Double = 0.0,
            var status: String = "",
            var location: String = ""
        ) : MapPoint() {
            /**
             * Lies outside the constructor and stays null until a label is assigned.
             */
            var dataPointNo: String? = null
        }

        /**
         * Path, Alert, Idle, Stoppage and Inactive all extend MapPoint, so each has its own lat,
         * lon and marker slot and can be placed with position().
         */
        class Alert(var alertMillis: Long = 0, var alertNo: String = "") : MapPoint()

        /** Standing with the engine on; duration "HH:mm". */
        class Idle(var idleMillis: Long = 0, var duration: String = "", var idleNo: String = "") : MapPoint()
    }

    /** A stop between trips; halt and durations "HH:mm". */
    class Stoppage(
        var arrivalMillis: Long = 0,
        var stopNo: String = "",
        var halt: String = "",
        var location: String = "",
        var avgSpeed: Int = 0,
        var alerts: Int = 0,
        var arrivalDate: String = "",
        var arrivalTime: String = "",
        var departureDate: String = "",
        var departureTime: String = "",
        var distance: Total = Total(),
        var duration: Total = Total()
    ) : MapPoint()

    /** Since the last stop, and since the start of the range. */
    class Total(var fromLastStop: String = "", var total: String = "")

    /** A period the device sent nothing. */
    class Inactive(var inactiveMillis: Long = 0, var inactiveNo: String = "") : MapPoint()

    /**
     * Unlike Trip's counters, every field here is a val, so a HeaderValues cannot change once
     * built.
     */
    class HeaderValues(val tripDate: String, val tripCount: Int, val distanceCount: Float, val alertsCount: Int, val timeCount: String)
}

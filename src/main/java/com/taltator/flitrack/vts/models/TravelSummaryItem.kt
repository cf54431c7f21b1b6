package com.taltator.flitrack.vts.models

/** One vehicle's travel over a date range: its trips, distance, times and speeds. */
class TravelSummaryItem(
    var vehicleId: Int = 0,
    var vehicleNumber: String = "",
    var speedUnit: String = "",
    var trips: Int = 0,
    var distance: String = "",
    var runningTime: String = "",
    var idleTime: String = "",
    var stopTime: String = "",
    var maxSpeed: String = "",
    var avgSpeed: String = ""
)

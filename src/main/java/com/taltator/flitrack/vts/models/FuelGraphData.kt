package com.taltator.flitrack.vts.models

/** One fuel reading of a vehicle, with the vehicle's state at that time. */
class FuelGraphData(
    var timeMillis: String = "",
    var time: String = "",
    var fuel: String = "",
    var fuelPercentage: String = "",
    var voltage: String = "",
    var speed: String = "",
    var distance: String = "",
    var ignitionAttach: Boolean = false,
    var ignition: Int = 0
)

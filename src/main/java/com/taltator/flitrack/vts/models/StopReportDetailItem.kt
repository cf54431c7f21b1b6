package com.taltator.flitrack.vts.models

import java.io.Serializable

/** One stop of a vehicle's stoppage summary. */
class StopReportDetailItem(
    var location: String = "",
    var lat: String = "",
    var lon: String = "",
    var vehicleNumber: String = "",
    var fromTime: String = "",
    var toTime: String = "",
    var duration: String = ""
) : Serializable

package com.taltator.flitrack.vts.models

import java.io.Serializable

/** One alert of a vehicle: what was triggered, when and where. */
class AlertDetailItem(
    var vehicle_number: String = "",
    var connected_entity: String = "",
    var ignition_type: String = "",
    var alert_datetime: String = "",
    var location: String = "",
    var LAT: Double = 0.0,
    var LON: Double = 0.0
) : Serializable

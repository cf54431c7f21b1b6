package com.taltator.flitrack.vts.models

import java.io.Serializable

/** One temperature sensor of a vehicle over a date range: its lowest, highest and mean reading. */
class TemperatureSummaryItem(
    var objectId: Int = 0,
    var objectName: String = "",
    var portId: Int = 0,
    var sensorName: String = "",
    var unit: String = "",
    var minTemperature: String = "",
    var maxTemperature: String = "",
    var avgTemperature: String = ""
) : Serializable

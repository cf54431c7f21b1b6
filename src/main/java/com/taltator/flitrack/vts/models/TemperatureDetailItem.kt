package com.taltator.flitrack.vts.models

import java.io.Serializable

/** One reading of a temperature sensor. */
class TemperatureDetailItem(
    var portId: Int = 0,
    var millis: Long = 0,
    var dateTime: String = "",
    var temperature: String = "",
    var unit: String = "",
    var location: String = ""
) : Serializable

package com.taltator.flitrack.vts.models

/** One sensor of a vehicle on one day: its readings' count, lowest, highest and mean. */
class TemperatureDetailSummaryItem(
    var sensorName: String = "",
    var unit: String = "",
    var readings: Int = 0,
    var minTemperature: String = "",
    var maxTemperature: String = "",
    var avgTemperature: String = ""
)

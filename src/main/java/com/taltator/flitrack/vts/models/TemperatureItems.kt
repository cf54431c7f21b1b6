package com.taltator.flitrack.vts.models

/** One temperature sensor as the tooltip shows it. */
class TemperatureItems(
    val temperature: String?,
    val port: String?,
    val unit: String?,
    val battery: String?,
    val batteryPort: String?
)

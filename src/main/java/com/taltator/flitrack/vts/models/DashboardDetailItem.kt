package com.taltator.flitrack.vts.models

/** One vehicle of the fleet list: where it is, its state and its ports' values. */
class DashboardDetailItem(
    var vehicleId: Int = 0,
    var vehicleNumber: String = "",
    var vehicleType: String = "",
    var vehicleStatus: String = "",
    var location: String = "",
    var lat: String = "",
    var lon: String = "",
    var dataReceiveTime: String = "",
    var speed: String = "",
    var temperature: String = "",
    var temperatureUnit: String = "",
    var batteryStatus: String = "",
    var ignPort: String = "",
    var acPort: String = "",
    var gpsPort: String = "",
    var doorPort: String = "",
    var fuelPort: String = "",
    var pwrPort: String = ""
) {
    /** Set once the address has been resolved on the device. */
    var googleAddressCollected = false
}

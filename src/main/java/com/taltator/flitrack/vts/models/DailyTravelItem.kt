package com.taltator.flitrack.vts.models

import com.google.android.gms.maps.model.LatLng

/** One stop of a vehicle's daily travel: when and where it stopped, and the trip that led there. */
class DailyTravelItem(
    val vehicleId: Int,
    val vehicleType: String,
    val vehicleNumber: String,
    val dateTime: String,
    val distance: String,
    val avgSpeed: String,
    val ignition: String,
    val location: String,
    val latlng: LatLng,
    val company: String
)

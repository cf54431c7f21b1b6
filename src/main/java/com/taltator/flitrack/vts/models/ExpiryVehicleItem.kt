package com.taltator.flitrack.vts.models

/** A vehicle's licence: 0 expired, 2 inactive (ends within a month), 1 active. */
class ExpiryVehicleItem(var vehicle: String = "", var expiryDate: String = "", var expiryStatus: Int = 1)

package com.taltator.flitrack.vts.models

import java.io.Serializable

/** One GPS device with the vehicle it is fitted to, as the device list shows it. */
class GpsDeviceItem(
    var gpsDeviceId: String,
    var gpsDeviceName: String,
    var companyId: String,
    var company: String,
    var locationId: String,
    var location: String,
    var deviceModel: String,
    var deviceModelId: String,
    var imeiNumber: String,
    var vehicleId: String,
    var vehicleNo: String,
    var vehicleName: String,
    var simNumber: String,
    var createdDate: String,
    var activationDate: String,
    var status: String,
    var totalPort: String,
    /** JSON array of {PROPERTYNAME, PORTALLOCATION, DEVICEPORTSPECIFICATIONID}. */
    var portSpecification: String,
    var expireDate: String,
    var timeZone: String
) : Serializable

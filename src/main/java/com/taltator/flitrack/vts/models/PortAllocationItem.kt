package com.taltator.flitrack.vts.models

/**
 * One port of a device model and the device port it is allotted to. [selectedValName] is the
 * allotted port's name; the spinner's first item is the "select" placeholder.
 */
class PortAllocationItem(
    var isPortAlloted: Boolean,
    var portDeviceSpecId: String,
    var modelSpecId: Int,
    var modelSpecName: String,
    var specCategory: String,
    var spinnerItems: ArrayList<AddDeviceSpinnerItem>,
    var selectedValName: String
)

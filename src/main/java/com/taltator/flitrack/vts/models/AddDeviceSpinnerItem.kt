/*
 * A spinner choice whose toString returns the name, so ArrayAdapter lists show it.
 */
package com.taltator.flitrack.vts.models

/** One choice of a spinner or a filter list: its id and the name shown. */
class AddDeviceSpinnerItem(var id: Int = 0, var name: String = "") {
    override fun toString(): String = name
}

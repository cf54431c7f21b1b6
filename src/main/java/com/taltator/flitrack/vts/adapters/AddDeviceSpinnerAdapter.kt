/*
 * Fills a spinner with AddDeviceSpinnerItem entries and keeps its own list beside the
 * ArrayAdapter's, so callers can read back what was added.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.widget.ArrayAdapter
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem

/** The choices of one form spinner, shown by name. */
class AddDeviceSpinnerAdapter(context: Context) :
    ArrayAdapter<AddDeviceSpinnerItem>(context, android.R.layout.simple_spinner_item) {

    /**
     * This list follows the adapter's contents only through addItems; calling ArrayAdapter's add
     * or clear directly leaves it out of step.
     */
    private val items = ArrayList<AddDeviceSpinnerItem>()

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    fun getItems(): ArrayList<AddDeviceSpinnerItem> = items

    fun addItems(list: ArrayList<AddDeviceSpinnerItem>) {
        items.addAll(list)
        // Both lists receive the same entries in the same order, so an index in items matches a
        // spinner position.
        addAll(list)
    }
}

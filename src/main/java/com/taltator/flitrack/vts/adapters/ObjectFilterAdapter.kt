/*
 * Vehicle list built on FilterListAdapter, identified by vehicelId and named by vehicleName. With
 * multiSelect the rows behave like any filter list. Without it the check boxes are hidden and a
 * tap goes only to onItemSelected, which leaves the check state and the selection untouched.
 */
package com.taltator.flitrack.vts.adapters

import android.view.View
import android.widget.CheckBox
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.VehicleItem

/** The vehicles to choose from: several by their boxes, or, without [multiSelect], one by a tap. */
class ObjectFilterAdapter(private val multiSelect: Boolean = true) :
    FilterListAdapter<VehicleItem>({ it.vehicelId }, { it.vehicleName }) {

    private var onItemSelected: ((VehicleItem) -> Unit)? = null

    fun setOnItemSelected(listener: (VehicleItem) -> Unit) {
        onItemSelected = listener
    }

    fun setOnItemClickListener(listener: (VehicleItem) -> Unit) = setOnItemSelected(listener)

    override fun isChecked(item: VehicleItem) = item.isChecked

    override fun setChecked(item: VehicleItem, checked: Boolean) {
        item.isChecked = checked
    }

    override fun bindView(itemView: View, item: VehicleItem, position: Int) {
        super.bindView(itemView, item, position)
        // Visibility is set on every bind so recycled rows follow the adapter's mode.
        itemView.findViewById<View>(R.id.chkObject).visibility = if (multiSelect) View.VISIBLE else View.GONE
    }

    override fun onRowTapped(item: VehicleItem, box: CheckBox) {
        // In single mode the listener is optional; with none set, a tap does nothing.
        if (multiSelect) super.onRowTapped(item, box) else onItemSelected?.invoke(item)
    }
}

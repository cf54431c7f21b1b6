package com.taltator.flitrack.vts.adapters

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.VehicleItem
import com.taltator.flitrack.vts.widgets.BaseListAdapter

/** The vehicles to choose from: one by a tap, or several by their boxes when [multiSelect]. */
class ObjectFilterAdapter(private val multiSelect: Boolean = true) : BaseListAdapter<VehicleItem>() {

    private var onItemSelected: ((VehicleItem) -> Unit)? = null

    fun setOnItemSelected(listener: (VehicleItem) -> Unit) {
        onItemSelected = listener
    }

    fun setOnItemClickListener(listener: (VehicleItem) -> Unit) = setOnItemSelected(listener)

    override fun getLayoutResId(): Int = R.layout.lay_object_item

    override fun bindView(itemView: View, item: VehicleItem, position: Int) {
        itemView.findViewById<TextView>(R.id.tvObjectName).text = item.vehicleName
        itemView.findViewById<CheckBox>(R.id.chkObject).visibility = if (multiSelect) View.VISIBLE else View.GONE
        itemView.setOnClickListener { onItemSelected?.invoke(item) }
    }
}

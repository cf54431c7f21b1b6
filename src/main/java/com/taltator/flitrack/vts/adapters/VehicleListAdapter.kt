/*
 * Binds one expiry row: the vehicle, its expiry date, and a status word coloured by the numeric
 * status; keeping the list is BaseListAdapter's part.
 */
package com.taltator.flitrack.vts.adapters

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.ExpiryVehicleItem
import com.taltator.flitrack.vts.widgets.BaseListAdapter

/** The vehicles of the expiry report, each with its licence's end and status. */
class VehicleListAdapter : BaseListAdapter<ExpiryVehicleItem>() {

    override fun getLayoutResId(): Int = R.layout.lay_expiry_vehicle_item

    override fun bindView(itemView: View, item: ExpiryVehicleItem, position: Int) {
        itemView.findViewById<TextView>(R.id.tvVehicle).text = item.vehicle
        itemView.findViewById<TextView>(R.id.tvExpiryDate).text = item.expiryDate
        val status = itemView.findViewById<TextView>(R.id.tvExpiryStatus)
        // Status 0 reads expired in the stop colour, and 2 reads inactive licence in the idle
        // colour; 1 or any other number reads active in the running colour.
        val (text, color) = when (item.expiryStatus) {
            0 -> R.string.expired to R.color.stop
            2 -> R.string.inactive_license to R.color.idle
            else -> R.string.active to R.color.running
        }
        status.setText(text)
        status.setTextColor(ContextCompat.getColor(getContext(), color))
    }
}

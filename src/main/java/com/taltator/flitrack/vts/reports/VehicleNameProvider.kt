/*
 * Maps each VehicleItem to its vehicleName, the text ObjectFilterAdapter uses for that vehicle.
 */
package com.taltator.flitrack.vts.reports

import com.taltator.flitrack.vts.models.VehicleItem
import com.taltator.flitrack.vts.widgets.BaseListAdapter

class VehicleNameProvider : BaseListAdapter.TextMapper<VehicleItem> {
    override fun apply(item: VehicleItem): String {
        return item.vehicleName
    }

}

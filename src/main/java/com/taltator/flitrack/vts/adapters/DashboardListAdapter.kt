/*
 * Binds dashboard vehicle rows. Each DashboardDetailItem fills a recycled lay_vehicle_detail row
 * with its number, location, time and speed, then a vehicle icon, then one of three layouts chosen
 * by the personal flag and the vehicle type. The port list read once from AppPrefs in init decides
 * which port icons non-personal vehicles show, and getPortForType supplies each icon's state from
 * the item. With the address build flag on, a coroutine resolves an address, writes it onto the
 * item and asks the adapter to redraw that row. The status border colour is applied last, and only
 * for non-personal rows.
 */
package com.taltator.flitrack.vts.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.taltator.eagleeyetrackingsolutions.vts.BuildConfig
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.extra.LocationResolver
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.models.DashboardDetailItem
import com.taltator.flitrack.vts.widgets.BaseListAdapter
import com.taltator.flitrack.vts.widgets.PortImageView
import java.util.Locale
import kotlinx.android.synthetic.main.lay_vehicle_detail.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When personal is true, every row gets the temperature layout and no border colour; otherwise the
 * layout depends on vehicleType.
 */
class DashboardListAdapter(
    private val mContext: Context,
    private val personal: Boolean
) : BaseListAdapter<DashboardDetailItem>() {

    private val iconProvider = ImageHelper(mContext)
    /**
     * Port names in stored order, with every SEATBELT entry removed. If nothing is left, this
     * holds a single empty string, which bindView detects through ports[0].
     */
    private var ports: Array<String>

    init {
        val sPort = AppPrefs.getInstance(mContext).portInfo
        val array = sPort.split(",".toRegex())
        val cleaned = StringBuilder()
        for (str in array) {
            if (!str.equals("SEATBELT", ignoreCase = true)) {
                cleaned.append(str).append(",")
            }
        }

        // Drops the comma added after the last kept name; for example "GPS,SEATBELT,AC" builds
        // "GPS,AC," and becomes "GPS,AC".
        val temp = if (cleaned.isNotEmpty() && cleaned[cleaned.length - 1] == ',') {
            cleaned.substring(0, cleaned.length - 1)
        } else {
            cleaned.toString()
        }

        ports = temp.split(",".toRegex()).toTypedArray()
    }

    override fun getLayoutResId(): Int = R.layout.lay_vehicle_detail

    @SuppressLint("SetTextI18n")
    override fun bindView(itemView: View, item: DashboardDetailItem, position: Int) {
        // A failure while setting these texts is printed, and binding still goes on to the icon
        // and panels below.
        try {
            itemView.txtV_No.text = item.vehicleNumber
            // The build flag chooses between showing the stored location as is and resolving an
            // address once per item.
            if (!BuildConfig.GET_GOOGLE_ADDRESS) {
                itemView.txtLocation.text = item.location
            } else {
                try {
                    if (!item.googleAddressCollected) {
                        // The address is resolved off the main thread; only after it is stored on
                        // the item is the row rebound, and that rebind takes the else branch
                        // below. Until then the row shows the item's own location. Coordinates
                        // that are no numbers throw here, before the lookup, and show "--".
                        itemView.txtLocation.text = item.location
                        val lat = item.lat.toDouble()
                        val lon = item.lon.toDouble()
                        GlobalScope.launch {
                            val address = withContext(Dispatchers.Default) {
                                LocationResolver.resolveAddress(
                                    getContext(),
                                    lat,
                                    lon,
                                    item.location
                                )
                            }
                            item.location = address
                            item.googleAddressCollected = true
                            // The item's row now, which may have moved since this bind.
                            withContext(Dispatchers.Main) { (0 until itemCount).firstOrNull { getItem(it) === item }?.let { notifyItemChanged(it) } }
                        }
                    } else {
                        itemView.txtLocation.text = item.location
                    }
                } catch (ignored: Exception) {
                    itemView.txtLocation.text = "--"
                }
            }
            itemView.tvDateTime.text = item.dataReceiveTime
            itemView.tvspeed.text = item.speed
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Runs outside the text try block, so the icon is set even when a text field failed.
        iconProvider.setVehicleImage(itemView.imgVehicle, item.vehicleType, item.vehicleStatus)
        if (personal) {
            try {
                // For NODATA only the date/speed panel is hidden; the temperature view keeps
                // whatever visibility the reused row had.
                if (item.vehicleStatus.equals("NODATA", ignoreCase = true)) {
                    itemView.panel_date_speed.visibility = View.GONE
                } else {
                    itemView.panel_date_speed.visibility = View.VISIBLE
                    itemView.tv_temperature.visibility = View.VISIBLE
                    // A temperature that is not a number throws here and is caught below, leaving
                    // the previous row's text and icon in place.
                    val temp = item.temperature.toDouble()
                    val temperatureUnit = item.temperatureUnit

                    // Up to 20 shows green, above 20 up to 40 shows yellow, and above 40 shows
                    // red; for example, 35.5 is yellow.
                    if (temp <= 20) {
                        itemView.tv_temperature.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.temperature_green, 0, 0)
                    } else if (temp > 20 && temp <= 40) {
                        itemView.tv_temperature.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.temperature_yellow, 0, 0)
                    } else if (temp > 40) {
                        itemView.tv_temperature.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.temperature_red, 0, 0)
                    }
                    // Any unit other than "C" in any case gets the Fahrenheit sign; for example,
                    // 25.0 with "c" shows "25.0 ℃".
                    val str = if (temperatureUnit.equals("C", ignoreCase = true)) {
                        "$temp \u2103"
                    } else {
                        "$temp \u2109"
                    }
                    itemView.tv_temperature.setText(str)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Personal mode does not colour the status border
            return
        } else {
            itemView.tv_temperature.visibility = View.GONE
            // Only the exact, case-sensitive types "Male" and "Female" use the personal tracker
            // panel, with GPS and power icons instead of the port strip.
            if (item.vehicleType == "Male" || item.vehicleType == "Female") {
                itemView.panel_personal_tracker.visibility = View.VISIBLE
                itemView.panel_ports.visibility = View.GONE
                // A reused row may come from a no-data vehicle that hid this panel.
                itemView.panel_date_speed.visibility = View.VISIBLE
                // A battery value of "NA" hides the text; any other value gets a percent sign, so
                // "80" shows "80%".
                itemView.tv_battery_percent_personal.text = "${item.batteryStatus}%"
                itemView.tv_battery_percent_personal.visibility =
                    if (item.batteryStatus == "NA") View.GONE else View.VISIBLE
                itemView.img_gps_personal.setImageResource(iconProvider.getPortIcon("gps", item.gpsPort))
                itemView.img_pwr_personal.setImageResource(iconProvider.getPortIcon("power", item.pwrPort))
                itemView.tv_battery_percent.visibility = View.GONE
                // NODATA hides the tracker panel just shown, while date and speed stay visible in
                // this branch.
                if (item.vehicleStatus.equals("NODATA", ignoreCase = true)) {
                    itemView.panel_personal_tracker.visibility = View.GONE
                }
            } else {
                itemView.panel_personal_tracker.visibility = View.GONE
                itemView.panel_ports.visibility = View.VISIBLE
                // Ports are added as new views on each bind, so a reused row must be emptied first
                // or the previous vehicle's icons would remain alongside the new ones.
                itemView.panel_ports.removeAllViews()
                if (item.vehicleStatus.equals("NODATA", ignoreCase = true)) {
                    itemView.panel_date_speed.visibility = View.GONE
                } else {
                    try {
                        itemView.panel_date_speed.visibility = View.VISIBLE
                        // An empty first entry means no ports are configured, so the strip stays
                        // empty.
                        if (ports[0] != "") {
                            // At most four port icons are shown
                            var shown = 0
                            for (port in ports) {
                                if (shown == 4) break
                                // FUEL is skipped unless the allowed ids contain "1449", and a
                                // skipped port does not count toward the four. For example,
                                // GPS,FUEL,AC,DOOR,POWER without that id shows GPS, AC, DOOR and
                                // POWER.
                                if (port.equals("FUEL", ignoreCase = true) &&
                                    !ExtraKeys.allowedIds.contains("1449")) continue
                                shown++
                                val imgPort = PortImageView(mContext)
                                // Names getPortForType does not know get "na" as their state.
                                imgPort.setImageResource(iconProvider.getPortIcon(port, getPortForType(port, item)))
                                itemView.panel_ports.addView(imgPort)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // The layout may have no border view, so the lookup is checked before colouring.
        if (itemView.findViewById<View?>(R.id.vehicleStatusBorder) != null) {
            val vehicleStatusView = itemView.findViewById<View>(R.id.vehicleStatusBorder)
            applyStatusColor(vehicleStatusView, item.vehicleStatus)
        }
    }

    /**
     * Matches port names case-insensitively through English lowercasing, so "IGNITION" and
     * "Ignition" both give ignPort.
     */
    private fun getPortForType(type: String, item: DashboardDetailItem): String = when (type.lowercase(Locale.ENGLISH)) {
        "ignition" -> item.ignPort
        "ac" -> item.acPort
        "gps" -> item.gpsPort
        "door" -> item.doorPort
        "fuel" -> item.fuelPort
        "power" -> item.pwrPort
        else -> "na"
    }

    /**
     * An unknown status returns before any colour is set, so the view keeps the background it
     * already had, possibly from a previously bound vehicle.
     */
    private fun applyStatusColor(view: View, status: String) {
        val colorRes = when (status.lowercase(Locale.ENGLISH)) {
            "nodata" -> R.color.nodata
            "idle" -> R.color.idle
            "stop" -> R.color.stop
            "inactive" -> R.color.inactive
            "running" -> R.color.running
            else -> return
        }
        view.setBackgroundColor(ContextCompat.getColor(mContext, colorRes))
    }
}

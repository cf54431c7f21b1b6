/*
 * Three list adapters for temperature reports that share one row layout, with a title line and a
 * values line, both filled through BaseListAdapter's bind hook. The summary and detail adapters
 * hand a tapped item to an optional listener; the per-day summary has no tap handling. Only the
 * summary sets a text mapper.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.View
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.TemperatureDetailItem
import com.taltator.flitrack.vts.models.TemperatureDetailSummaryItem
import com.taltator.flitrack.vts.models.TemperatureSummaryItem
import com.taltator.flitrack.vts.widgets.BaseListAdapter

/** The temperature summary: one row per vehicle sensor, searchable by vehicle and sensor; a tap hands on the row. */
class TemperatureSummaryAdapter(private val context: Context) : BaseListAdapter<TemperatureSummaryItem>() {

    private var onItemClick: ((TemperatureSummaryItem) -> Unit)? = null

    init {
        // Vehicle and sensor names are joined with a space; for example, "Truck 1" and "Probe A"
        // give "Truck 1 Probe A".
        setTextMapper { it.objectName + " " + it.sensorName }
    }

    fun setOnItemClickListener(listener: (TemperatureSummaryItem) -> Unit) {
        onItemClick = listener
    }

    override fun getLayoutResId(): Int = R.layout.lay_temperature_report_item

    override fun bindView(itemView: View, item: TemperatureSummaryItem, position: Int) {
        itemView.findViewById<TextView>(R.id.tvTemperatureTitle).text = context.getString(R.string.temperature_sensor, item.objectName, item.sensorName)
        // min, max, avg and unit are passed in that order and must match the placeholders of the
        // string resource.
        itemView.findViewById<TextView>(R.id.tvTemperatureValues).text =
            context.getString(R.string.temperature_min_max_avg, item.minTemperature, item.maxTemperature, item.avgTemperature, item.unit)
        // The listener is read when the tap happens, so one set after binding still applies.
        itemView.setOnClickListener { onItemClick?.invoke(item) }
    }
}

/** One sensor's readings; a tap hands on the row. */
class TemperatureDetailAdapter(private val context: Context) : BaseListAdapter<TemperatureDetailItem>() {

    private var onItemClick: ((TemperatureDetailItem) -> Unit)? = null

    fun setOnItemClickListener(listener: (TemperatureDetailItem) -> Unit) {
        onItemClick = listener
    }

    override fun getLayoutResId(): Int = R.layout.lay_temperature_report_item

    override fun bindView(itemView: View, item: TemperatureDetailItem, position: Int) {
        itemView.findViewById<TextView>(R.id.tvTemperatureTitle).text = item.dateTime
        // Arguments are the temperature, its unit and the location, in that order.
        itemView.findViewById<TextView>(R.id.tvTemperatureValues).text = context.getString(R.string.temperature_at, item.temperature, item.unit, item.location)
        itemView.setOnClickListener { onItemClick?.invoke(item) }
    }
}

/** A vehicle's sensors on one day. */
class TemperatureDetailSummaryAdapter(private val context: Context) : BaseListAdapter<TemperatureDetailSummaryItem>() {

    override fun getLayoutResId(): Int = R.layout.lay_temperature_report_item

    override fun bindView(itemView: View, item: TemperatureDetailSummaryItem, position: Int) {
        // The title is built from the sensor name and its number of readings.
        itemView.findViewById<TextView>(R.id.tvTemperatureTitle).text = context.getString(R.string.temperature_readings, item.sensorName, item.readings)
        itemView.findViewById<TextView>(R.id.tvTemperatureValues).text =
            context.getString(R.string.temperature_min_max_avg, item.minTemperature, item.maxTemperature, item.avgTemperature, item.unit)
    }
}

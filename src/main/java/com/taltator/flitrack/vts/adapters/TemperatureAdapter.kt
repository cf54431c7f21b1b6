/*
 * Binds TemperatureItems into tooltip rows: the port, the reading with its unit, and the battery
 * percentage. The battery line is hidden when there is no battery value. updateItems replaces the
 * whole list and redraws it.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.TemperatureItems

/** The vehicle's temperature sensors in the tooltip: each sensor's reading and its battery. */
class TemperatureAdapter(private val context: Context) : RecyclerView.Adapter<TemperatureAdapter.SensorViewHolder>() {

    private val items = ArrayList<TemperatureItems>()

    fun updateItems(list: ArrayList<TemperatureItems>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder =
        SensorViewHolder(LayoutInflater.from(context).inflate(R.layout.lay_temperature_item, parent, false))

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.tvTemperaturePort).text = item.port
        // Reading and unit are joined with a space; for example, temperature "24.5" and unit "°C"
        // give "24.5 °C".
        holder.itemView.findViewById<TextView>(R.id.tvTemperature).text = "${item.temperature} ${item.unit}"
        val battery = holder.itemView.findViewById<TextView>(R.id.tvTemperatureBattery)
        // The text is filled in even when the battery is null or empty (a null gives "null %"),
        // but the line is then hidden below.
        battery.text = "${item.battery} %"
        // Visibility is set on every bind so a recycled row does not keep the previous sensor's
        // state.
        battery.visibility = if (item.battery.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int = items.size

    class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

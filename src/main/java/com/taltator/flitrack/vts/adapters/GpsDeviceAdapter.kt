/*
 * Shows GPS devices as rows of vehicle number and device model, narrows them by a typed query, and
 * reports row taps to an optional listener. setDevices appends to the master list allDevices and
 * shows the given list directly. The filter's worker builds a result from a locked copy of
 * allDevices, and publishResults swaps that result into filteredDevices, which every bind and item
 * count reads. The lowercased query stays in filterText so each bind can mark its match in the
 * vehicle number.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.GpsDeviceItem
import java.util.ArrayList
import java.util.Locale

class GpsDeviceAdapter(
    private val context: Context,
    private val listener: OnItemClickListener?
) : RecyclerView.Adapter<GpsDeviceAdapter.DeviceViewHolder>(), Filterable {

    /**
     * Gets the tapped row's item from the current filtered list and its adapter position.
     */
    interface OnItemClickListener {
        fun onItemClick(selection: GpsDeviceItem, position: Int)
    }

    /**
     * Replaced as a whole by setDevices, which stores the very list passed in, and by each
     * published filter result.
     */
    private var filteredDevices: ArrayList<GpsDeviceItem> = arrayListOf()
    /**
     * The list the filter searches; setDevices appends to it and only clearDevices empties it.
     */
    private val allDevices: ArrayList<GpsDeviceItem> = arrayListOf()
    /**
     * Last query, lowercased with Locale.ENGLISH; bind reads it to find the part to highlight.
     */
    private var filterText = ""

    /**
     * Both spans cover start up to but not including end, and the text is set back as spannable so
     * the view keeps them.
     */
    private fun highlightText(content: Spannable, start: Int, end: Int, textView: AppCompatTextView) {
        val boldSpan = StyleSpan(Typeface.BOLD)
        val colorSpan = ForegroundColorSpan(Color.RED)
        content.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.setSpan(boldSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        textView.setText(content, TextView.BufferType.SPANNABLE)
    }

    /**
     * allDevices grows with each call until clearDevices, so filtering searches every batch given
     * since then, while the rows show only this batch until a filter result is published.
     */
    fun setDevices(devices: ArrayList<GpsDeviceItem>) {
        filteredDevices = devices
        // allDevices is read by the filter's worker thread, so it changes only under its lock.
        synchronized(allDevices) { allDevices.addAll(devices) }
        notifyDataSetChanged()
    }

    fun clearDevices() {
        filteredDevices.clear()
        synchronized(allDevices) { allDevices.clear() }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.lay_gps_device_item, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filteredDevices.size
    }

    /**
     * bind finds its item by adapterPosition, which is the position being bound when
     * onBindViewHolder calls it.
     */
    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind() {
            val tvVehicleNo = itemView.findViewById<AppCompatTextView>(R.id.tvVehicleNo)
            tvVehicleNo.setText(filteredDevices[adapterPosition].vehicleNo)

            val tvDeviceModel = itemView.findViewById<AppCompatTextView>(R.id.tvDeviceModel)
            tvDeviceModel.setText(filteredDevices[adapterPosition].deviceModel)


            // Each rebind replaces the row's previous click listener.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Position is read at click time, so it reflects moves since binding. Between a
                    // data change and the next layout the row has no position, and the tap is
                    // ignored.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) listener?.onItemClick(filteredDevices[position], position)
                }

            })

            // For example, vehicle number "MH12KA34" and query "ka" give "mh12ka34", indexOf 4 and
            // end 6, so "KA" is marked. Only the first match is marked, and a row matched on
            // location alone gets no mark.
            val lowerCase = filteredDevices[adapterPosition].vehicleNo.lowercase(Locale.ENGLISH)
            if (lowerCase.contains(filterText)) {
                val startPos = lowerCase.indexOf(filterText)
                val endPos = startPos + filterText.length
                // The text just set is wrapped in a new Spannable, so spans are added without
                // touching the item.
                val spannable =
                    Spannable.Factory.getInstance().newSpannable(
                        itemView.findViewById<AppCompatTextView>(R.id.tvVehicleNo).getText()
                    )
                highlightText(spannable, startPos, endPos, itemView.findViewById(R.id.tvVehicleNo))
            }
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // Lowercased as the vehicle numbers are when a bind highlights the match.
                filterText = charSequence.toString().lowercase(Locale.ENGLISH)
                // The filter works on a copy taken under the lock, so a list changed meanwhile on
                // the main thread can't be read half-changed.
                val allDevices = synchronized(this@GpsDeviceAdapter.allDevices) { ArrayList(this@GpsDeviceAdapter.allDevices) }
                val filterResults = FilterResults()
                val count: Int
                val values: Any
                // A device is kept if its lowercased vehicle number or location contains the
                // query. For example, "ka" keeps "KA01AB" and a device located in "Kanpur".
                if (charSequence.isNotEmpty()) {
                    val filterString = charSequence.toString().lowercase(Locale.ENGLISH)
                    val size = allDevices.size
                    val array = arrayListOf<GpsDeviceItem>()
                    for (i in 0 until size) {
                        if (allDevices[i].vehicleNo.lowercase(Locale.ENGLISH).contains(filterString)
                            || allDevices[i].location.lowercase(Locale.ENGLISH).contains(filterString)
                        ) {
                            array.add(allDevices[i])
                        }
                    }
                    count = array.size
                    values = array
                } else {
                    count = allDevices.size
                    // An empty query publishes a copy of all devices.
                    values = allDevices
                }
                filterResults.count = count
                filterResults.values = values
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // performFiltering puts an ArrayList of GpsDeviceItem into values in both of its
                // branches.
                filteredDevices = filterResults.values as ArrayList<GpsDeviceItem>
                notifyDataSetChanged()
            }
        }
    }
}

/*
 * Binds one row per PortAllocationItem, showing its name and a spinner over the item's
 * spinnerItems. Choosing a spinner entry writes isPortAlloted and selectedValName back onto that
 * item. The two getters then turn only the allotted items into JSON arrays: one keyed by ids for
 * saving, one by names for display.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.PortAllocationItem

/**
 * The ports of a device model, each with a spinner of the device ports it can be allotted to.
 * In edit mode the spinners can be changed.
 */
class PortAllocationAdapter(
    private val context: Context,
    private val editMode: Boolean
) : RecyclerView.Adapter<PortAllocationAdapter.PortViewHolder>() {

    /**
     * Holds the same objects that were passed to setItems, so spinner choices change the caller's
     * items too.
     */
    private val items = ArrayList<PortAllocationItem>()

    fun setItems(list: ArrayList<PortAllocationItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Counts items whose spinner is past the placeholder, or that were already marked as allotted
     * when they were passed in.
     */
    fun getAllocatedPortCount(): Int = items.count { it.isPortAlloted }

    /** The allotted ports as the server takes them: model port, device port, saved entry id. */
    fun getPortAllocationData(): String {
        val array = JsonArray()
        for (item in items.filter { it.isPortAlloted }) {
            val entry = JsonObject()
            entry.addProperty("MODELPORTSPECIFICATIONID", item.modelSpecId)
            // The id of the spinner entry whose name equals selectedValName, or 0 when no entry
            // has that name; for example, a matching entry with id 5 gives 5.
            entry.addProperty("PORTALLOCATIONID", item.spinnerItems.firstOrNull { it.name == item.selectedValName }?.id ?: 0)
            entry.addProperty("DEVICEPORTSPECIFICATIONID", item.portDeviceSpecId)
            array.add(entry)
        }
        return array.toString()
    }

    /** The allotted ports as a device's port specification holds them. */
    fun getPortSpecification(): String {
        val array = JsonArray()
        for (item in items.filter { it.isPortAlloted }) {
            val entry = JsonObject()
            entry.addProperty("PROPERTYNAME", item.modelSpecName)
            entry.addProperty("PORTALLOCATION", item.selectedValName)
            entry.addProperty("DEVICEPORTSPECIFICATIONID", item.portDeviceSpecId)
            array.add(entry)
        }
        return array.toString()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PortViewHolder =
        PortViewHolder(LayoutInflater.from(context).inflate(R.layout.lay_port_allocation_item, parent, false))

    override fun onBindViewHolder(holder: PortViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.tvPortName).text = item.modelSpecName
        val spinner = holder.itemView.findViewById<Spinner>(R.id.spPort)
        // A new ArrayAdapter is built on each bind, and it shows each entry through its toString.
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, item.spinnerItems)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The listener is removed before the adapter and selection are set, so binding does not
        // write back into the item.
        spinner.onItemSelectedListener = null
        spinner.adapter = adapter
        // The saved name is looked up in the entries; when no entry has that name, indexOfFirst
        // gives -1 and maxOf turns it into 0, the placeholder. false sets the selection without
        // animating.
        spinner.setSelection(maxOf(0, item.spinnerItems.indexOfFirst { it.name == item.selectedValName }), false)
        // Outside edit mode the spinner is shown but cannot be changed.
        spinner.isEnabled = editMode
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // position 0 is the "select" placeholder: the port is then not allotted
                item.isPortAlloted = pos > 0
                // Going back to the placeholder clears the name as well as the allotted flag.
                item.selectedValName = if (pos > 0) item.spinnerItems[pos].name else ""
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun getItemCount(): Int = items.size

    class PortViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

/*
 * Shows ExpiryFilterItem entries as check boxes and keeps their isChecked flags in step with an
 * "All" row. Checking All sets every row, while any other change recomputes All from the rest.
 * getSelectedFilter reads those flags back as comma-joined ids.
 */
package com.taltator.flitrack.vts.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.ExpiryFilterItem

/** The licence statuses to filter by; "All" (id -1) goes with every other box. */
class FilterItemAdapter : RecyclerView.Adapter<FilterItemAdapter.FilterViewHolder>() {

    private val items = ArrayList<ExpiryFilterItem>()

    fun setItems(list: ArrayList<ExpiryFilterItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /** The chosen statuses' ids, comma separated: "-1" first when all are chosen. */
    fun getSelectedFilter(): String = items.filter { it.isChecked }.joinToString(",") { it.id.toString() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder =
        FilterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.lay_filter_check_item, parent, false))

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = items[position]
        val box = holder.itemView as CheckBox
        // The old listener is removed before isChecked is set, so rebinding a recycled box does
        // not fire the previous row's listener and change its flags.
        box.setOnCheckedChangeListener(null)
        box.text = item.name
        box.isChecked = item.isChecked
        box.setOnCheckedChangeListener { _, checked ->
            item.isChecked = checked
            // The All row is taken to be first in the list. Example with All, A and B: unchecking
            // A sets All to false, and checking A again while B is checked sets All back to true.
            if (item.id == -1) items.forEach { it.isChecked = checked }
            else items.first().isChecked = items.drop(1).all { it.isChecked }
            // The refresh is posted so it runs after the click has been handled; every box is then
            // rebound from the updated flags.
            box.post { notifyDataSetChanged() }
        }
    }

    override fun getItemCount(): Int = items.size

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

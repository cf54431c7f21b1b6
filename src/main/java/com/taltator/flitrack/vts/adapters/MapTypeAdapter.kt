/*
 * Lists map types as CheckedTextView rows and keeps one selected position. A tap stores that
 * position, rebinds all rows so only that row shows checked, and reports the position and type to
 * the listener. getSelectedItem reads the choice back. setOnItemClickListener and getTypes are
 * other names for setOnTypeSelectedListener and getItems.
 */
package com.taltator.flitrack.vts.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.MapTypeBean

/** The map types to choose from; a tap selects one and tells the listener. */
class MapTypeAdapter : RecyclerView.Adapter<MapTypeAdapter.TypeViewHolder>() {

    private val items = ArrayList<MapTypeBean.TypesEntity>()
    /**
     * -1 means nothing is selected. setItems leaves this value as it is, so after a new list it
     * points at the same index in that list, or at nothing if that index is out of range.
     */
    private var selectedPosition = -1
    private var onTypeSelected: ((Int, MapTypeBean.TypesEntity) -> Unit)? = null

    fun setOnTypeSelectedListener(listener: (Int, MapTypeBean.TypesEntity) -> Unit) {
        onTypeSelected = listener
    }

    fun setOnItemClickListener(listener: (Int, MapTypeBean.TypesEntity) -> Unit) = setOnTypeSelectedListener(listener)

    fun getItems(): ArrayList<MapTypeBean.TypesEntity> = items

    fun getTypes(): ArrayList<MapTypeBean.TypesEntity> = getItems()

    fun setItems(list: ArrayList<MapTypeBean.TypesEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    /**
     * getOrNull gives null for -1 or for an index past the end.
     */
    fun getSelectedItem(): MapTypeBean.TypesEntity? = items.getOrNull(selectedPosition)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder =
        TypeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.lay_map_type_item, parent, false))

    override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
        val row = holder.itemView as CheckedTextView
        row.text = items[position].typeName
        row.isChecked = position == selectedPosition
        row.setOnClickListener {
            // The position is read at tap time rather than captured at bind time, so it reflects
            // changes made to the list since then.
            val at = holder.adapterPosition
            // The selection is stored before the listener runs, so the listener can already read
            // it through getSelectedItem.
            setSelectedPosition(at)
            onTypeSelected?.invoke(at, items[at])
        }
    }

    override fun getItemCount(): Int = items.size

    class TypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

/*
 * Lists speed choices as rows of value plus unit and marks one row as selected through the enabled
 * state of its ivSelectedSpeed image. A tap goes through selectSpeed, which disables the
 * previously marked image, enables the tapped one and tells the listener. setSelectedPosition
 * instead sets the position from outside and rebinds every row, so the matching row enables
 * itself. Both paths share selectedView and selectedPosition.
 */
package com.taltator.flitrack.vts.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R

class SpeedAdapter(
    private val context: Context,
    private val speeds: Array<String>,
    private val speedUnit: String,
    private val listener: OnSpeedSelectedListener) : RecyclerView.Adapter<SpeedAdapter.SpeedViewHolder>() {

    interface OnSpeedSelectedListener{
        fun onSpeedSelected(position: Int)
    }

    private var selectedView: AppCompatImageView? = null
    /**
     * -1 means no speed is selected, so no row enables its image.
     */
    private var selectedPosition: Int = -1

    override fun onBindViewHolder(holder: SpeedViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val tvSpeedTitle = holder.itemView.findViewById<AppCompatTextView>(R.id.tvSpeedTitle)
        // For example, "60" and " km/h" show "60 km/h"; the unit is appended as given.
        tvSpeedTitle.text = speeds[position] + speedUnit

        // The tag lets the click read the position this row was last bound to.
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed).tag = position
        // Disabled first because a recycled row keeps the state of its previous item.
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed).setEnabled(false)

        if(selectedPosition == position ){
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed).setEnabled(true)
            // Remembered so a later tap can disable this image.
            selectedView = holder.itemView.findViewById(R.id.ivSelectedSpeed)
            selectedPosition = position
        }

        holder.itemView.findViewById<ConstraintLayout>(R.id.laySpeedPanel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                selectSpeed(holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed),holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectedSpeed).tag as Int)
            }
        })
    }

    /**
     * If nothing was marked yet, selectedView becomes the tapped view, so the disable and enable
     * calls both act on it and it ends enabled.
     */
    private fun selectSpeed(view: AppCompatImageView,position: Int){
        if (selectedView == null) {
            selectedView = view
        }
        selectedView?.setEnabled(false)
        view.setEnabled(true)
        selectedView = view
        selectedPosition = position
        listener.onSpeedSelected(position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): SpeedViewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.lay_speed, viewGroup, false);
        return SpeedViewHolder(rootView)
    }

    /**
     * Unlike a tap, this does not call the listener.
     */
    fun setSelectedPosition(position: Int){
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun getItemCount() = speeds.size

    inner class SpeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }
}

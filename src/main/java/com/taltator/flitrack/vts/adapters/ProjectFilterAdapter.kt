/*
 * Shows project names from its own list and passes the tapped row's position to the listener.
 * Callers turn that position back into a ProjectFilterItem with getProject. The activity is used
 * only to inflate rows.
 */
package com.taltator.flitrack.vts.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.ProjectFilterItem

/** The projects of the project filter panel; a tap picks one. */
class ProjectFilterAdapter(
    private val listener: OnProjectFilterClickListener,
    private val activity: Activity
) : RecyclerView.Adapter<ProjectFilterAdapter.ProjectViewHolder>() {

    interface OnProjectFilterClickListener {
        fun onProjectFilterClick(projectPosition: Int)
    }

    private val projects = ArrayList<ProjectFilterItem>()

    /**
     * The list is replaced as a whole, so positions handed out earlier refer to the old order.
     */
    fun setProjects(items: ArrayList<ProjectFilterItem>) {
        projects.clear()
        projects.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException.
     */
    fun getProject(position: Int): ProjectFilterItem = projects[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder =
        ProjectViewHolder(LayoutInflater.from(activity).inflate(R.layout.lay_project_filter_item, parent, false))

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvProjectName).text = projects[position].projectName
        // adapterPosition is read at tap time, so it gives the row's current place in the list.
        holder.itemView.setOnClickListener { listener.onProjectFilterClick(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = projects.size

    class ProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}

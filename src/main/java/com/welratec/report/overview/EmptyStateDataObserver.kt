/*
 * Forwards every full refresh, insertion and removal of an adapter's rows to
 * BaseRecyclerView.refreshEmptyState for one view, while range changes and moves keep the base
 * class's empty behaviour.
 */
package com.welratec.report.overview

import androidx.recyclerview.widget.RecyclerView

/** Shows a BaseRecyclerView's empty view, or the list, after each change of its adapter's rows. */
class EmptyStateDataObserver(private val recyclerView: BaseRecyclerView) : RecyclerView.AdapterDataObserver() {

    override fun onChanged() = BaseRecyclerView.refreshEmptyState(recyclerView)

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
}

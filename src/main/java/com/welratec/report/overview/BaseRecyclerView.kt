/*
 * Sets up a vertical linear list and swaps it with an empty-state view. When the adapter is
 * missing or has no items, the empty view is shown and the list is hidden; otherwise it is the
 * other way round. The empty view comes from the emptyViewId XML attribute, looked up in the
 * parent on attach, or from setEmptyView. refreshEmptyState lets other code rerun the check.
 */
package com.welratec.report.overview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R

/**
 * A recycler view with support for an emptyViewId for when the adapter has 0 items
 */
class BaseRecyclerView(context: Context, attrs: AttributeSet?) :
    RecyclerView(context, attrs) {
    private var emptyViewId = 0
    private var emptyView: ViewGroup? = null
    /**
     * Registered with each adapter in setAdapter and removed from the adapter it replaces.
     */
    internal val observer: AdapterDataObserver = EmptyStateDataObserver(this)
    /**
     * Does nothing until an empty view is known, so without one the list stays visible.
     */
    private fun updateEmptyState() {
        if (emptyView != null) {
            if (adapter == null || adapter!!.itemCount == 0) {
                emptyView!!.visibility = VISIBLE
            } else {
                emptyView!!.visibility = GONE
            }

            // BaseRecyclerView should consume 0 space when empty
            if (adapter == null || adapter!!.itemCount == 0) {
                visibility = GONE
            } else {
                visibility = VISIBLE
            }
        }
    }

    private fun initAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            // A missing attribute gives 0, which onAttachedToWindow treats as no empty view.
            // recycle runs in finally, so the array is returned even if reading fails.
            val styleable = context.theme.obtainStyledAttributes(attrs, R.styleable.BaseRecyclerView, 0, 0)
            try {
                emptyViewId = styleable.getResourceId(R.styleable.BaseRecyclerView_emptyViewId, 0)
            } finally {
                styleable.recycle()
            }
        }
        layoutManager = LinearLayoutManager(context)
        setHasFixedSize(true)
        overScrollMode = OVER_SCROLL_NEVER
    }

    fun setEmptyView(emptyView: ViewGroup) {
        this.emptyView = emptyView
        updateEmptyState()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Looks the view up and shows the state of the adapter already set, which may never
        // change. The cast throws if the parent is not a ViewGroup.
        if (emptyViewId != 0) {
            val parent = parent as ViewGroup
            emptyView = parent.findViewById(emptyViewId)
            updateEmptyState()
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        val oldAdapter = getAdapter()
        // The old adapter is read before super replaces it, so the observer can still be removed
        // from it.
        super.setAdapter(adapter)
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer)
        }
        // setAdapter itself does not recheck the empty state.
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer)
        }
    }

    companion object {
        @JvmStatic
        fun refreshEmptyState(recyclerView: BaseRecyclerView) {
            recyclerView.updateEmptyState()
        }
    }

    /**
     * Declared after the properties, so their initial values, such as emptyViewId = 0, are set
     * before initAttributes writes the attribute value. Placed first, the initializer would
     * overwrite that value.
     */
    init {
        initAttributes(attrs)
    }
}

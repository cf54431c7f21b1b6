/*
 * Toggles a filter section's list group and its no-data text from the number of rows a Filter pass
 * left.
 */
package com.taltator.flitrack.vts.widgets

import android.view.View
import android.widget.Filter
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import com.taltator.eagleeyetrackingsolutions.vts.R

/** Shows a filter section's list, or its no-data text when a search matched nothing. */
class SearchResultListener(private val container: TrackingFilterContainer?) : Filter.FilterListener {
    override fun onFilterComplete(count: Int) {
        // A count of 0 hides the list and shows the text, and any other count does the opposite; a
        // null container changes nothing.
        container?.findViewById<Group>(R.id.groupFilterList)?.visibility = if (count == 0) View.GONE else View.VISIBLE
        container?.findViewById<AppCompatTextView>(R.id.tvFilterNoData)?.visibility = if (count == 0) View.VISIBLE else View.GONE
    }
}

package com.taltator.flitrack.vts.models

/** One licence status to filter by (-1 for all), and whether it is chosen. */
class ExpiryFilterItem(val name: String, val id: Int, var isChecked: Boolean)

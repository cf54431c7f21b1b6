/* Stand-in for MPAndroidChart (see charts/LineChart.kt): the lines of a chart. */
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

class LineData(private val dataSets: List<ILineDataSet>) {
    var xMin = 0f
    var xMax = 0f
    var yMin = 0f
    var yMax = 0f

    init {
        notifyDataChanged()
    }

    fun getDataSetCount(): Int = dataSets.size

    fun getDataSetByIndex(index: Int): ILineDataSet = dataSets[index]

    /** Works out the value ranges again after a line's points changed. */
    fun notifyDataChanged() {
        val all = dataSets.flatMap { it.entries }
        // Without points this gives 0, while the library leaves its float-max extremes.
        xMin = all.minOfOrNull { it.x } ?: 0f
        xMax = all.maxOfOrNull { it.x } ?: 0f
        yMin = all.minOfOrNull { it.y } ?: 0f
        yMax = all.maxOfOrNull { it.y } ?: 0f
    }
}

/* Stand-in for MPAndroidChart (see charts/LineChart.kt): a line's points and its look. */
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.Entry

interface ILineDataSet {
    val entries: List<Entry>
}

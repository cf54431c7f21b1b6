/* Stand-in for MPAndroidChart (see charts/LineChart.kt): an axis labelled by point index. */
package com.github.mikephil.charting.formatter

class IndexAxisValueFormatter(private val labels: List<String>) : ValueFormatter() {
    /**
     * Truncates, so 1.5 gets label 1, where the library gives empty text.
     */
    override fun getFormattedValue(value: Float): String = labels.getOrElse(value.toInt()) { "" }
}

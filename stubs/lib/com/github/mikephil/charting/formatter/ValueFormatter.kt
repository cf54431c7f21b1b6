/* Stand-in for MPAndroidChart (see charts/LineChart.kt): the text of an axis value. */
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}

/* Stand-in for MPAndroidChart (see charts/LineChart.kt): the point picked on a chart. */
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)

/* Stand-in for MPAndroidChart (see charts/LineChart.kt): an offset in pixels. */
package com.github.mikephil.charting.utils

class MPPointF(val x: Float, val y: Float)

/*
 * Stand-in for the chart library MPAndroidChart, which no registry here serves: the members the
 * fuel graph calls. One point of a line: x, y and the caller's data.
 */
package com.github.mikephil.charting.data

open class Entry(var x: Float, var y: Float, var data: Any? = null)

/* Stand-in for MPAndroidChart (see charts/LineChart.kt): the platform version. */
package com.github.mikephil.charting.utils

import android.os.Build

object Utils {
    @JvmStatic
    fun getSDKInt(): Int = Build.VERSION.SDK_INT
}

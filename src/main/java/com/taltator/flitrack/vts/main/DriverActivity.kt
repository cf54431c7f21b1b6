/*
 * Reads the TooltipItem passed as an extra and titles the screen with the vehicle number. It then
 * adds one text row per driver name, followed by indented rows for that driver's phone numbers.
 */
package com.taltator.flitrack.vts.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.BaseActivity

/** The drivers of the vehicle given as "DRIVER_INFO": names and numbers; a number opens the dialer. */
class DriverActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver)
        initViews()
        val item = intent.getSerializableExtra("DRIVER_INFO") as TooltipItem
        setToolbarTitle(item.VEHICLE_NUMBER)
        val drivers = findViewById<LinearLayout>(R.id.layDrivers)
        // A null driver list gives no rows.
        for (driver in item.driveR_INFO.orEmpty()) {
            drivers.addView(TextView(this).apply { text = driver.driveR_NAME; setPadding(24, 24, 24, 8) })
            for (number in listOf(driver.driveR_NO, driver.driveR_NO2)) {
                // Null, empty or the "NONUMBER" placeholder in any case get no row, so a driver
                // may appear with no number.
                if (number.isNullOrEmpty() || number.equals("NONUMBER", ignoreCase = true)) continue
                drivers.addView(TextView(this).apply {
                    text = number
                    setPadding(48, 8, 24, 8)
                    // ACTION_DIAL only opens the dialer with the number filled in; the call still
                    // needs the user's tap.
                    setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
                })
            }
        }
    }
}

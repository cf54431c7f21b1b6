/*
 * Shows the vehicle number as the title, then the IMEI and the immobilizer and security values
 * taken as string extras, each label joined to its raw value by a colon.
 */
package com.taltator.flitrack.vts.main

import android.os.Bundle
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.widgets.BaseActivity

/** The immobilizer and security states of the vehicle it is given. */
class ImmobilizeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_immobilize)
        initViews()
        setToolbarTitle(intent.getStringExtra("vehicleNumber"))
        findViewById<TextView>(R.id.tvImeiNo).text = intent.getStringExtra("imeiNo")
        findViewById<TextView>(R.id.tvImmobilize).text = getString(R.string.immobilize) + ": " + intent.getStringExtra("isImmobilize")
        findViewById<TextView>(R.id.tvSecurity).text = getString(R.string.security) + ": " + intent.getStringExtra("isSecurity")
    }
}

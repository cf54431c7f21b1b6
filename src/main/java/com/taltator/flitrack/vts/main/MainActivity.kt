package com.taltator.flitrack.vts.main

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.fragments.GpsDeviceOverview
import com.taltator.flitrack.vts.reports.DailyTravelDetailFragment
import com.taltator.flitrack.vts.reports.FuelGraphFragment
import com.taltator.flitrack.vts.reports.expiry.VehicleExpiryFragment
import com.taltator.flitrack.vts.reports.travel.TravelSummaryFragment
import com.taltator.flitrack.vts.widgets.BaseActivity

/** The launcher: the fleet and the menu that opens each report and device screen. */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initToolbar()
        setToolbarTitle(getString(R.string.app_name))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val screen: Fragment = when (item.itemId) {
            R.id.menu_gps_devices -> GpsDeviceOverview()
            R.id.menu_daily_travel -> DailyTravelDetailFragment()
            R.id.menu_fuel_graph -> FuelGraphFragment()
            R.id.menu_vehicle_expiry -> VehicleExpiryFragment()
            R.id.menu_travel_summary -> TravelSummaryFragment()
            else -> return super.onOptionsItemSelected(item)
        }
        supportFragmentManager.beginTransaction().replace(R.id.container, screen).commit()
        return true
    }
}

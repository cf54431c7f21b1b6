/*
 * Starts with the fleet list: it loads the user's dashboard vehicles once the login and network
 * checks pass, and a tap on a row opens that vehicle in SingleVehicleActivity. The options menu
 * swaps in a report or device fragment, hiding the fleet list and replacing the container each
 * time, so only one report shows at once. BaseObserver hides the progress and reports errors for
 * the load.
 */
package com.taltator.flitrack.vts.main

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.DashboardListAdapter
import com.taltator.flitrack.vts.base.BaseObserver
import com.taltator.flitrack.vts.fragments.GpsDeviceOverview
import com.taltator.flitrack.vts.masterreport.temprature.TemperatureSummaryFragment
import com.taltator.flitrack.vts.models.DashboardDetailItem
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.network.ApiResponse
import com.taltator.flitrack.vts.reports.DailyTravelDetailFragment
import com.taltator.flitrack.vts.reports.FuelGraphFragment
import com.taltator.flitrack.vts.reports.expiry.VehicleExpiryFragment
import com.taltator.flitrack.vts.reports.travel.TravelSummaryFragment
import com.taltator.flitrack.vts.widgets.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The launcher: the fleet and the menu that opens each report and device screen. */
class MainActivity : BaseActivity() {

    /**
     * Created in showFleet before any click can reach it.
     */
    private lateinit var fleet: DashboardListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initToolbar()
        setToolbarTitle(getString(R.string.app_name))
        showFleet()
    }

    /** The logged-in user's vehicles; a row opens the vehicle's live view. */
    private fun showFleet() {
        val list = findViewById<RecyclerView>(R.id.rvFleet)
        fleet = DashboardListAdapter(this, false)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = fleet
        // Each row gets its click handler when it is attached, and the position is looked up at
        // click time, so a recycled row opens the vehicle it shows then.
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener { openLiveView(fleet.getItem(list.getChildAdapterPosition(view))) }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        // Without a login the list stays empty and no request is made.
        if (!helper.isLoggedIn) return
        // Offline, the no-internet message takes the place of the request, and the return ends
        // showFleet.
        if (!isNetworkAvailable()) return showNoInternet()
        showProgress(true)
        // Fetched on the IO scheduler and delivered on the main thread, where the adapter may be
        // changed.
        apiService.getDashboardData("getDashboardData", helper.userId, helper.dashboardScreenId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ApiResponse<ArrayList<DashboardDetailItem>>>(this) {
                override fun onSuccess(data: ApiResponse<ArrayList<DashboardDetailItem>>?) {
                    // A null response or null data fills the list with nothing rather than
                    // failing.
                    fleet.setItems(data?.data ?: ArrayList())
                }
            })
    }

    private fun openLiveView(item: DashboardDetailItem) {
        // Coordinates arrive as text, and any value that isn't a number becomes null in the
        // LiveTrackingItem.
        val vehicle = LiveTrackingItem(item.vehicleId, item.vehicleNumber, item.vehicleType, item.lat.toDoubleOrNull(), item.lon.toDoubleOrNull())
        startActivity(Intent(this, SingleVehicleActivity::class.java).putExtra("openTooltipModel", vehicle))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Unknown ids go to the default handling and leave the fleet list visible.
        val screen: Fragment = when (item.itemId) {
            R.id.menu_gps_devices -> GpsDeviceOverview()
            R.id.menu_daily_travel -> DailyTravelDetailFragment()
            R.id.menu_fuel_graph -> FuelGraphFragment()
            R.id.menu_vehicle_expiry -> VehicleExpiryFragment()
            R.id.menu_travel_summary -> TravelSummaryFragment()
            R.id.menu_temperature -> TemperatureSummaryFragment()
            else -> return super.onOptionsItemSelected(item)
        }
        // Hidden so the report fills the screen; replace drops any report already shown, and the
        // transaction is not added to the back stack.
        findViewById<View>(R.id.rvFleet).visibility = View.GONE
        supportFragmentManager.beginTransaction().replace(R.id.container, screen).commit()
        return true
    }
}

/*
 * Shows one vehicle's stops between two instants, which are passed in as epoch-millisecond extras,
 * and opens a stoppage map for a tapped stop. onCreate reads the range once and uses it for both
 * the toolbar subtitle and the request, so the two always agree. The Retrofit call is enqueued and
 * its callbacks run on the main thread. Each callback hides the progress before it shows rows or
 * an error.
 */
package com.taltator.flitrack.vts.reports.travel

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.DailyTravelAdapter
import com.taltator.flitrack.vts.extra.DateUtil
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.main.StoppageMap
import com.taltator.flitrack.vts.models.DailyTravelItem
import com.taltator.flitrack.vts.network.ApiListResponse
import com.taltator.flitrack.vts.widgets.BaseActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The travel of one vehicle of the travel summary over the summary's range: a row per stop, from
 * the daily travel report's call; a row shows the stop on the map.
 */
class TravelDetail : BaseActivity() {

    private lateinit var adapter: DailyTravelAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_detail)
        initViews()
        setToolbarTitle(intent.getStringExtra("vehicleNumber"))
        // A missing extra falls back to 0, the start of the epoch, for both the subtitle and the
        // request.
        val from = intent.getLongExtra(ExtraKeys.FROM_DATE, 0)
        val to = intent.getLongExtra(ExtraKeys.TO_DATE, 0)
        setToolbarSubtitle(DateUtil.formatDate("dd-MM-yyyy HH:mm", from) + " - " + DateUtil.formatDate("dd-MM-yyyy HH:mm", to))
        adapter = DailyTravelAdapter(this)
        // The map receives the stop's own vehicle number, location and coordinates, flagged as
        // coming from daily travel.
        adapter.setOnItemClickListener { _, item ->
            startActivity(Intent(this, StoppageMap::class.java).putExtra("isFromDailyTravel", true)
                .putExtra("vehicleNo", item.vehicleNumber).putExtra("location", item.location)
                .putExtra("latitude", item.latlng.latitude).putExtra("longitude", item.latlng.longitude))
        }
        findViewById<RecyclerView>(R.id.rvTravelDetail).apply {
            layoutManager = LinearLayoutManager(this@TravelDetail)
            adapter = this@TravelDetail.adapter
        }
        if (isNetworkAvailable()) load(from, to) else showNoInternet()
    }

    private fun load(from: Long, to: Long) {
        showProgress(true)
        // vehicleId is read as an Int extra, with 0 when it is absent. The range is sent with
        // seconds, while the subtitle shows only minutes.
        apiService.getDailyTravelDetail("getDailyTravelDetail", helper.userId, intent.getIntExtra("vehicleId", 0),
            DateUtil.formatDate("dd-MM-yyyy HH:mm:ss", from), DateUtil.formatDate("dd-MM-yyyy HH:mm:ss", to),
            "Open", "1228", "Detail", 0, helper.subAction).enqueue(object : Callback<ApiListResponse> {
            override fun onResponse(call: Call<ApiListResponse>, response: Response<ApiListResponse>) {
                showProgress(false)
                val body = response.body()
                // A null body, such as Retrofit gives for an unsuccessful HTTP status, or any
                // status other than SUCCESS shows the server error. The list and the empty-state
                // text are then left as they were.
                if (body == null || body.status != "SUCCESS") return showErrorMessage()
                // Each row is a map keyed by upper-case names; LAT and LON become the item's
                // LatLng.
                adapter.setItems(body.data.map {
                    DailyTravelItem(it["VEHICLE_ID"].asInt, it["VEHICLETYPE"].asString, it["VEHICLE_NUMBER"].asString,
                        it["DATETIME"].asString, it["DISTANCE"].asString, it["AVGSPEED"].asString, it["IGNITION"].asString,
                        it["LOCATION"].asString, LatLng(it["LAT"].asDouble, it["LON"].asDouble), it["COMPANY"].asString)
                })
                findViewById<TextView>(R.id.tvNoData).visibility = if (body.data.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(call: Call<ApiListResponse>, t: Throwable) {
                showProgress(false)
                showErrorMessage()
            }
        })
    }
}

/*
 * Lists one vehicle's stops, each with its place, start and end time and duration. The list is
 * fetched once from the stoppage summary service when the screen opens, and a tapped stop opens on
 * the map.
 */
package com.taltator.flitrack.vts.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.base.BaseObserver
import com.taltator.flitrack.vts.models.StopReportDetailItem
import com.taltator.flitrack.vts.network.ApiResponse
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.flitrack.vts.widgets.BaseListAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The stoppage summary of the vehicle given as "vehicleId"; a row shows its stop on the map. */
class RoutInfoReportsActivity : BaseActivity() {

    /**
     * Rows reuse the alert item layout. The type line shows the stop's location, the date line its
     * from and to times joined by a dash, and the location line its duration.
     */
    private val adapter = object : BaseListAdapter<StopReportDetailItem>() {
        override fun getLayoutResId(): Int = R.layout.lay_alert_item

        override fun bindView(itemView: View, item: StopReportDetailItem, position: Int) {
            itemView.findViewById<TextView>(R.id.tvAlertType).text = item.location
            itemView.findViewById<TextView>(R.id.tvAlertDateTime).text = item.fromTime + " - " + item.toTime
            itemView.findViewById<TextView>(R.id.tvAlertLocation).text = item.duration
            // A tap opens StoppageMap with the whole stop item and its vehicle number as extras.
            itemView.setOnClickListener {
                startActivity(Intent(this@RoutInfoReportsActivity, StoppageMap::class.java)
                    .putExtra("stoppageDetailItem", item).putExtra("vehicleNo", item.vehicleNumber))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_report)
        initViews()
        setToolbarTitle(getString(R.string.stoppage_summary))
        val list = findViewById<RecyclerView>(R.id.rvAlerts)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Only the text is set here; whether it shows is decided once the reply arrives in
        // onSuccess.
        findViewById<TextView>(R.id.tvNoAlerts).setText(R.string.no_data_found)
        showProgress(true)
        // The vehicleId extra is required, and a missing one makes the !! throw before any request
        // is sent. The request runs on an IO thread and answers on the main thread, where the
        // views can be changed.
        apiService.getStoppageSummary("getStoppageSummary", helper.userId, intent.getStringExtra("vehicleId")!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ApiResponse<ArrayList<StopReportDetailItem>>>(this) {
                override fun onSuccess(data: ApiResponse<ArrayList<StopReportDetailItem>>?) {
                    // A null response or null data becomes an empty list, so the adapter is
                    // cleared and the no-data text shows.
                    val stops = data?.data ?: ArrayList()
                    adapter.setItems(stops)
                    findViewById<View>(R.id.tvNoAlerts).visibility = if (stops.isEmpty()) View.VISIBLE else View.GONE
                }
            })
    }
}

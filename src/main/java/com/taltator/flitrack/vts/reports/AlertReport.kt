/*
 * Lists a vehicle's alerts fetched from the server and opens a map for the tapped alert. onCreate
 * sets up the toolbar and the list, then loads only when the network is up; otherwise it shows the
 * no-internet message. The request runs on an io thread, and its result is delivered on the main
 * thread, where the single adapter receives the list.
 */
package com.taltator.flitrack.vts.reports

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.base.BaseObserver
import com.taltator.flitrack.vts.main.AlertMap
import com.taltator.flitrack.vts.models.AlertDetailItem
import com.taltator.flitrack.vts.network.ApiResponse
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.flitrack.vts.widgets.BaseListAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The alerts of the vehicle given as "vehicleId", newest first; a row shows its alert on the map. */
class AlertReport : BaseActivity() {

    /**
     * Rows come from lay_alert_item. The adapter is created once with the activity and is refilled
     * by each load.
     */
    private val adapter = object : BaseListAdapter<AlertDetailItem>() {
        override fun getLayoutResId(): Int = R.layout.lay_alert_item

        override fun bindView(itemView: View, item: AlertDetailItem, position: Int) {
            itemView.findViewById<TextView>(R.id.tvAlertType).text = item.connected_entity
            itemView.findViewById<TextView>(R.id.tvAlertDateTime).text = item.alert_datetime
            itemView.findViewById<TextView>(R.id.tvAlertLocation).text = item.location
            // The listener is set on every bind, so a recycled row opens the item it shows now.
            // That item is passed whole under the "data" extra.
            itemView.setOnClickListener {
                startActivity(Intent(this@AlertReport, AlertMap::class.java).putExtra("data", item))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_report)
        initViews()
        setToolbarTitle(getString(R.string.alerts))
        val list = findViewById<RecyclerView>(R.id.rvAlerts)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        if (isNetworkAvailable()) loadAlerts() else showNoInternet()
    }

    private fun loadAlerts() {
        showProgress(true)
        // The "vehicleId" extra must be present: the !! throws when the screen is started without
        // it.
        apiService.getAlertReport("getAlertReport", helper.userId, intent.getStringExtra("vehicleId")!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<ApiResponse<ArrayList<AlertDetailItem>>>(this) {
                override fun onSuccess(data: ApiResponse<ArrayList<AlertDetailItem>>?) {
                    // A missing body or missing data counts as no alerts. That empties the list
                    // and shows the tvNoAlerts text.
                    val alerts = data?.data ?: ArrayList()
                    adapter.setItems(alerts)
                    findViewById<View>(R.id.tvNoAlerts).visibility = if (alerts.isEmpty()) View.VISIBLE else View.GONE
                }
            })
    }
}

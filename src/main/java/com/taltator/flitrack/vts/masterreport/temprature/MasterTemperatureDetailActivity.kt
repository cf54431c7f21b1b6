/*
 * Shows temperature detail rows for one object and port over a date range, and opens a summary
 * screen for a tapped row. onCreate first builds a default range, replaces it with the summary
 * item and dates from the intent, then requests rows with status "Open"; a range chosen in the
 * picker reloads with status "Filter". fromCalendar and toCalendar are shared by the request, the
 * picker callback and the intent sent to the next screen. Each request keeps its Disposable so
 * onDestroy can dispose it.
 */
package com.taltator.flitrack.vts.masterreport.temprature

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.TemperatureDetailAdapter
import com.taltator.flitrack.vts.extra.DateUtil
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.models.TemperatureDetailItem
import com.taltator.flitrack.vts.models.TemperatureSummaryItem
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.flitrack.vts.widgets.DateTimePickerDialog
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import com.taltator.flitrack.vts.network.ApiResponse
import java.util.ArrayList
import java.util.Calendar

class MasterTemperatureDetailActivity : BaseActivity(), DateTimePickerDialog.DateRangeListener {

    private var adapter: TemperatureDetailAdapter? = null
    private var summaryItem:TemperatureSummaryItem? = null
    private var fromCalendar: Calendar? = null
    private var toCalendar: Calendar? = null
    private var dateRangePicker: DateTimePickerDialog? = null
    /**
     * Holds only the latest request's Disposable; each load replaces it in onSubscribe.
     */
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_temprature_detail)
        setupToolbar()
        initViews()
        // This runs before the extras are read, so the default range it sets is overwritten
        // whenever the intent carries dates, and kept where it carries none.
        initDateRange()
        if (intent.extras != null) {
            summaryItem = intent.getSerializableExtra(ExtraKeys.TEMPERATURE_SUMMARY_ITEM) as TemperatureSummaryItem
            fromCalendar = intent.extras!![ExtraKeys.FROM_DATE] as Calendar? ?: fromCalendar
            toCalendar = intent.extras!![ExtraKeys.TO_DATE] as Calendar? ?: toCalendar
            // Keeps the picker in step with the range taken from the intent.
            dateRangePicker?.setDateRange(fromCalendar, toCalendar)
            setToolbarTitle(summaryItem?.objectName)
            setToolbarSubtitle(DateUtil.getDateRangeText(this, fromCalendar, toCalendar))
        }
        // The request reads summaryItem and both calendars, so it has to follow the intent
        // handling above.
        loadTemperatureDetails("Open")
        adapter = TemperatureDetailAdapter(this)
        findViewById<RecyclerView>(R.id.rvTemperatureDetail).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvTemperatureDetail).adapter = adapter
        adapter?.setOnItemClickListener { item ->
            helper.subAction = ""
            startActivity(
                Intent(this, MasterTemperatureDetailSummaryActivity::class.java)
                    .putExtra(ExtraKeys.TEMPERATURE_DETAIL_ITEM, item)
                    .putExtra(ExtraKeys.PORT_ID, item.portId)
                    .putExtra(ExtraKeys.OBJECT_ID, summaryItem?.objectId)
                    .putExtra("objectName", summaryItem?.objectName)
                    .putExtra(ExtraKeys.FROM_DATE, fromCalendar)
                    .putExtra(ExtraKeys.TO_DATE, toCalendar)
            )
        }
    }

    private fun loadTemperatureDetails(status: String) {
        showProgress(true)
        // Both ends of the range are sent as "dd-MM-yyyy HH:mm:ss" text, and the status argument
        // tells the initial load ("Open") apart from a picker reload ("Filter").
        apiService().fetchTemperatureDetail(
            "getMobileTemperatureDetail",
            helper.userId,
            summaryItem!!.objectId,
            summaryItem!!.portId,
            DateUtil.formatDate("dd-MM-yyyy HH:mm:ss", fromCalendar!!.timeInMillis),
            DateUtil.formatDate("dd-MM-yyyy HH:mm:ss", toCalendar!!.timeInMillis),
            status,
            "0",
            "Overview",
            0,
            helper.subAction
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResponse<ArrayList<TemperatureDetailItem>>> {
                override fun onSubscribe(d: Disposable) {
                    request = d
                }

                override fun onNext(response: ApiResponse<ArrayList<TemperatureDetailItem>>) {
                    showProgress(false)
                    // Only the exact status "SUCCESS" counts; any other status shows the no-data
                    // text and an error message and leaves the list's visibility as it was.
                    if (response.status == "SUCCESS") {
                        if (response.data != null) {
                            if (response.data!!.isNotEmpty()) {
                                findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.rvTemperatureDetail).visibility = View.VISIBLE
                                if (adapter != null) {
                                    adapter?.setItems(response.data!!)
                                } else {
                                    // No adapter to show the rows in, so fall back to the empty state
                                    findViewById<RecyclerView>(R.id.rvTemperatureDetail).visibility = View.GONE
                                    findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                                }
                            } else {
                                findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.rvTemperatureDetail).visibility = View.GONE
                            }
                        } else {
                            findViewById<RecyclerView>(R.id.rvTemperatureDetail).visibility = View.GONE
                            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                        showErrorMessage()
                    }
                }

                // A failed request turns off the progress indicator and shows an error, without
                // changing which of the list or the no-data text is visible.
                override fun onError(e: Throwable) {
                    showProgress(false)
                    Log.e("error", e.message ?: "")
                    showErrorMessage()
                }

                override fun onComplete() {}
            })
    }

    /**
     * The start calendar has its hour, minute and second set to zero, and the end calendar keeps
     * the time from DateUtil.getCurrentCalendar. Both the picker and the toolbar subtitle are
     * given this range.
     */
    private fun initDateRange() {
        fromCalendar = DateUtil.getCurrentCalendar(this)
        toCalendar = DateUtil.getCurrentCalendar(this)
        fromCalendar?.set(Calendar.SECOND, 0)
        fromCalendar?.set(Calendar.MINUTE, 0)
        fromCalendar?.set(Calendar.HOUR_OF_DAY, 0)

        dateRangePicker = DateTimePickerDialog(this, false)
        dateRangePicker?.setDateRange(fromCalendar, toCalendar)
        dateRangePicker?.show(this, 7)

        setToolbarSubtitle(DateUtil.getDateRangeText(this, fromCalendar, toCalendar))
    }

    override fun onDateRangeCancelled() {
        // A cancelled selection keeps the previous range and sends no request.
        dateRangePicker?.dismiss()
    }

    override fun onDateRangeSelected(calFrom: Calendar, calTo: Calendar) {
        dateRangePicker?.dismiss()
        // Copies the chosen times into the existing Calendar objects instead of replacing them, so
        // any holder of these references sees the new range.
        fromCalendar?.timeInMillis = calFrom.timeInMillis
        toCalendar?.timeInMillis = calTo.timeInMillis
        setToolbarSubtitle(DateUtil.getDateRangeText(this, calFrom, calTo))
        // Reloads with the new range.
        loadTemperatureDetails("Filter")
    }

    override fun onDialogDismissed() {}

    override fun onDestroy() {
        // A request still in flight would touch the views of the closed screen.
        request?.dispose()
        super.onDestroy()
    }
}

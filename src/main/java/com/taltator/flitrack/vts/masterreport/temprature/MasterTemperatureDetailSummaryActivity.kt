/*
 * Shows one vehicle's temperature detail summary as a list, for the item and date range that the
 * launching intent carries. onCreate reads the extras into fields, sets the title and the
 * date-range subtitle, attaches the adapter to the RecyclerView and then calls loadSummary. The
 * adapter must exist before that call, because the reply fills it. The request runs on the io
 * scheduler and its result arrives on the main thread. Its Disposable is kept in request so that
 * onDestroy can cancel it.
 */
package com.taltator.flitrack.vts.masterreport.temprature

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import butterknife.ButterKnife

import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.TemperatureDetailSummaryAdapter
import com.taltator.flitrack.vts.extra.DateUtils2
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.models.TemperatureDetailItem
import com.taltator.flitrack.vts.models.TemperatureDetailSummaryItem
import com.taltator.flitrack.vts.network.ApiResponse
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import com.taltator.flitrack.vts.widgets.BaseActivity

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_temprature_detail_summary.*

class MasterTemperatureDetailSummaryActivity : BaseActivity() {

    // Read only to derive fromDate and toDate; once the extras are present, it is never null.
    private var detailItem: TemperatureDetailItem? = null
    // Stays 0, both when OBJECT_ID is missing and when the intent has no extras at all, and is
    // sent as is.
    private var objectId = 0
    private var objectName: String? = null
    // The request bounds come from here, not from the calendars. Without extras, both this and
    // toDate stay null in the request.
    private var fromDate: String? = null
    private var toDate: String? = null
    private var adapter: TemperatureDetailSummaryAdapter? = null
    // The calendars only feed the subtitle.
    private var fromCalendar: Calendar? = null
    private var toCalendar: Calendar? = null
    // Set in onSubscribe and disposed in onDestroy.
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temprature_detail_summary)
        ButterKnife.bind(this)
        setupToolbar()
        initViews()

        // These defaults are replaced by the dates the intent carries, and the subtitle is only set
        // when it carries extras.
        fromCalendar = DateUtils2.createCalendar(this)
        toCalendar = DateUtils2.createCalendar(this)

        // Check if intent extras exist and get necessary data
        if (intent.extras != null) {
            // When extras exist, they must hold a TemperatureDetailItem: this non-null cast and
            // the !! below rely on it.
            detailItem = intent.getSerializableExtra(ExtraKeys.TEMPERATURE_DETAIL_ITEM) as TemperatureDetailItem
            // Both bounds come from the same millis value, so one timestamp sets the whole
            // requested range.
            fromDate = DateUtils2.formatStartDate(detailItem!!.millis)
            toDate = DateUtils2.formatEndDate(detailItem!!.millis)
            objectName = intent.getStringExtra(ExtraKeys.OBJECT_NAME)
            objectId = intent.getIntExtra(ExtraKeys.OBJECT_ID, 0)
            // The title is read under the literal key "objectName", apart from objectName above,
            // which is what the request sends.
            val vehicleNo = intent.getStringExtra("objectName")
            // A missing FROM_DATE or TO_DATE casts to null, so the default calendar from above is
            // kept.
            fromCalendar = intent.extras!!.get(ExtraKeys.FROM_DATE) as Calendar? ?: fromCalendar
            toCalendar = intent.extras!!.get(ExtraKeys.TO_DATE) as Calendar? ?: toCalendar

            setToolbarTitle(vehicleNo)
            setSubtitle(DateUtils2.formatDateRange(this, fromCalendar, toCalendar))
        }

        // Initialize adapter and RecyclerView
        adapter = TemperatureDetailSummaryAdapter(this)
        rvTemperatureDetailSummary.layoutManager = LinearLayoutManager(this)
        rvTemperatureDetailSummary.adapter = adapter

        // Runs last, so the adapter and layout manager are in place when onNext calls setItems.
        loadSummary()
    }

    // Function to load the temperature detail summary
    private fun loadSummary() {
        showProgress(true)

        // Apart from objectName, objectId, the dates and the user fields, every argument is a
        // fixed literal.
        apiService.getTemperatureDetailSummary(
            "getMobileTemperatureDetailSummary",
            helper.userId,
            objectName,
            objectId,
            fromDate,
            toDate,
            "Open",
            "0",
            "Overview",
            0,
            helper.subAction
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResponse<ArrayList<TemperatureDetailSummaryItem>>> {

                override fun onSubscribe(d: Disposable) {
                    request = d
                }

                override fun onNext(response: ApiResponse<ArrayList<TemperatureDetailSummaryItem>>) {
                    showProgress(false)
                    // Only a status of exactly "SUCCESS" fills the list. Any other status leaves
                    // the earlier rows and shows tvNoData.
                    if (response.status == "SUCCESS") {
                        tvNoData.visibility = View.GONE
                        adapter?.setItems(response.data)
                    } else {
                        showErrorMessage()
                        tvNoData.visibility = View.VISIBLE
                    }
                }

                // A failed call hides the progress and shows the error, but leaves tvNoData and
                // the rows as they were.
                override fun onError(e: Throwable) {
                    showProgress(false)
                    Log.e("error", e.message)
                    showErrorMessage()
                }

                override fun onComplete() = Unit
            })
    }

    override fun onDestroy() {
        // A request still in flight would touch the views of the closed screen.
        request?.dispose()
        super.onDestroy()
    }
}

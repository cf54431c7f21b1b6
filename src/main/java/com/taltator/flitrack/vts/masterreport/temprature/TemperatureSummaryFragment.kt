/*
 * Lists temperature summaries for the range chosen in dateRangeView and opens the detail screen
 * for a tapped row. The first load sends status "Open", and each later range pick reloads with
 * "Filter". Both go through loadTemperatureSummary, which cancels the previous request, formats
 * the range and fills the shared adapter on the main thread. The search box filters the same
 * adapter and shows or hides tvNoData by the count of matches. The single disposable field is
 * replaced with each request and disposed in onDestroyView.
 */
package com.taltator.flitrack.vts.masterreport.temprature

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.TemperatureSummaryAdapter
import com.taltator.flitrack.vts.extra.DateUtils
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.models.TemperatureSummaryItem
import com.taltator.flitrack.vts.network.ApiResponse
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import com.taltator.flitrack.vts.widgets.BaseFragment

import java.util.ArrayList

import kotlinx.android.synthetic.main.lay_temrature_summary_fragment_master.*

class TemperatureSummaryFragment : BaseFragment() {

    private var disposable: Disposable? = null
    private var adapter: TemperatureSummaryAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lay_temrature_summary_fragment_master, container, false)
        setTitle(getString(R.string.temperature_summary))
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        setupDateRangeListener()
        // This call comes before the adapter is created below. Its reply reaches onNext only
        // through the main-thread scheduler, after this method has returned.
        loadTemperatureSummary("Open")

        adapter = TemperatureSummaryAdapter(mContext)
        rvTemperatureSummary.layoutManager = LinearLayoutManager(mContext)
        rvTemperatureSummary.adapter = adapter

        adapter?.setOnItemClickListener {
            // helper.subAction is shared state sent with each summary request. It is blanked
            // before the detail screen opens.
            helper.subAction=""
            startActivity(
                Intent(hostContext, MasterTemperatureDetailActivity::class.java)
                    .putExtra(ExtraKeys.TEMPERATURE_SUMMARY_ITEM, it)
                    .putExtra(ExtraKeys.FROM_DATE,dateRangeView.fromDateTime)
                    .putExtra(ExtraKeys.TO_DATE,dateRangeView.toDateTime)
            )
        }
    }

    private fun setupDateRangeListener() {
        // The two range arguments are ignored. loadTemperatureSummary reads dateRangeView itself.
        dateRangeView.setOnDateRangeSelect { _, _ ->
            loadTemperatureSummary("Filter")
        }
    }

    private fun loadTemperatureSummary(status: String) {
        showProgress(true)
        // A request still in flight is dropped, so its late reply can't replace this one's rows.
        disposable?.dispose()
        // The range is read when the call is made, so each reload uses whatever dateRangeView
        // holds at that moment.
        val fromDate = DateUtils.formatDateTime(dateRangeView.fromDateTime)
        val toDate = DateUtils.formatDateTime(dateRangeView.toDateTime)

        val type = "16"
        val objectId =  ""

        apiService.getTemperatureSummary(
            "getMobileTemperatureSummary",
            helper.userId,
            fromDate,
            toDate,
            type,
            objectId,
            status,
            "1611",
            "Overview",
            0,
            helper.subAction
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResponse<ArrayList<TemperatureSummaryItem>>> {

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(response: ApiResponse<ArrayList<TemperatureSummaryItem>>) {
                    showProgress(false)
                    if (response.status == "SUCCESS") {
                        // data may be null even on success.
                        val data = response.data

                        // Check if data exists and has items; the fallback also runs when there is no adapter
                        data?.let {
                            // An empty list still goes to setItems, which clears the rows of an
                            // earlier range. A null data keeps those rows on screen while tvNoData
                            // shows.
                            if (it.size > 0) {
                                tvNoData.visibility = View.GONE
                                adapter?.setItems(it)  // Set items if data is valid and has items
                            } else {
                                adapter?.setItems(it)  // An earlier range's rows go
                                tvNoData.visibility = View.VISIBLE  // No data to show
                            }
                        } ?: run {
                            tvNoData.visibility = View.VISIBLE  // No data to show
                        }
                    } else {
                        // A failed status keeps the previous rows and only adds the no-data text
                        // and the error.
                        tvNoData.visibility = View.VISIBLE  // No data to show when response status isn't SUCCESS
                        showError()
                    }
                }

                override fun onError(e: Throwable) {
                    showProgress(false)
                    Log.e("error", e.message)
                    showError()
                }

                override fun onComplete() = Unit
            })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.menu_search)
        val searchView = searchItem.actionView as SearchView
        // Without this width the expanded search view would not stretch across the toolbar.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String?): Boolean {
                // Any exception from filtering is printed and dropped, so typing never closes the
                // screen.
                try {
                    // The filter runs asynchronously, and the callback gets the match count: 0
                    // shows tvNoData, and any other count hides it.
                    adapter?.filter?.filter(query) {
                        if (it == 0) {
                            tvNoData?.visibility = View.VISIBLE
                        } else {
                            tvNoData?.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }

            // Only onQueryTextChange filters; this one ignores the text and just returns true.
            override fun onQueryTextSubmit(newText: String?): Boolean {
                // Returning true marks the submit as handled, so the SearchView does nothing
                // further.
                return true
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposed with the view, because the callbacks touch tvNoData and the list of this
        // layout.
        disposable?.dispose()
    }
}

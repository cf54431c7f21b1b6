/*
 * Shows a travel summary list for a chosen date range, loaded from the API and narrowed by group
 * and vehicle filters. A search box filters the loaded rows locally, and tapping a row opens a
 * detail screen for that vehicle. Every load goes through fetchSummary, which shows the shared
 * loading dialog, cancels the previous request, clears the adapter and fills it from the reply.
 * The adapter and loading dialog are created in onActivityCreated before the first load, so later
 * menu, filter and click callbacks rely on them already existing.
 */
package com.taltator.flitrack.vts.reports.travel

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import androidx.appcompat.widget.SearchView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.TravelSummaryAdapter
import com.taltator.flitrack.vts.extra.DateUtils
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.extra.Utils
import com.taltator.flitrack.vts.models.TravelSummaryItem
import com.taltator.flitrack.vts.widgets.BaseFragment
import com.taltator.flitrack.vts.widgets.LoadingDialog
import com.taltator.flitrack.vts.widgets.TrackingFilterDialog
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.travel_summary_fragment.*
import com.taltator.flitrack.vts.network.ApiResponse

class TravelSummaryFragment : BaseFragment() {

    /**
     * Created in onActivityCreated; the search, item-click and fetch code all read this one
     * instance.
     */
    private lateinit var adapter: TravelSummaryAdapter
    /**
     * Created once by showProgressDialog, then shown and dismissed again on every fetch.
     */
    private var progressDialog: LoadingDialog? = null
    /**
     * Group and vehicle ids from the filter dialog, sent as groupId and vehicleId; both are null
     * until a filter is first applied.
     */
    private var filterGroup: String? = null
    private var filterVehicle: String? = null
    private var filterStatus: String? = null
    /**
     * Subscription of the latest request, taken in onSubscribe, so a newer fetch or onDestroyView
     * can cancel it.
     */
    private var disposable: Disposable? = null
    private lateinit var filterDialog: TrackingFilterDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment is never asked to build the search and filter menu.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setTitle(activityContext.getString(R.string.TRAVEL_SUMMARY))
        // The dialog must exist before fetchSummary runs, since fetchSummary only shows and
        // dismisses it when it is non-null.
        showProgressDialog()
        adapter = TravelSummaryAdapter(requireContext())
        rvTravelSummary.adapter = adapter
        setupDateRange()
        setupFilterDialog()
        setupItemClick()
        // The first load sends an empty title, while date and filter changes send "Filter".
        fetchSummary("")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.travel_summary_fragment, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_overview_report, menu)

        // Get the SearchView and filter the list as the query changes
        val searchItem = menu.findItem(R.id.menu_search)
        val searchView = searchItem.actionView as SearchView
        // Lets the expanded search view take the whole toolbar width.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Nothing extra on submit, because the list is already filtered on every
                // keystroke.
                return true
            }

            override fun onQueryTextChange(query: String?): Boolean {
                // Also catches the error raised if text arrives before the lateinit adapter has
                // been assigned.
                try {
                    // The listener receives the number of matching rows. Zero shows the no-data
                    // text and any other count hides it.
                    adapter.filter.filter(query, Filter.FilterListener {
                        if (it == 0) {
                            // The synthetic view is null once the view is gone, so a late filter
                            // result is skipped.
                            tvNoData ?: return@FilterListener
                            tvNoData.visibility = View.VISIBLE

                        } else {
                            tvNoData ?: return@FilterListener
                            tvNoData.visibility = View.GONE

                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any request still in flight so its callbacks never run against a destroyed view,
        // and its loading dialog with it.
        disposable?.dispose()
        progressDialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_filter) {
            // The scroll position is reset before the filter dialog opens.
            Utils.resetScroll(requireContext(), rvTravelSummary)
            filterDialog.show()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupDateRange() {
        // The dates passed in are ignored, because fetchSummary reads them from dateRangeView
        // itself.
        dateRangeView.onDateRangeSelect = { fromDate, toDate ->
            fetchSummary("Filter")
        }
    }

    private fun setupFilterDialog() {
        filterDialog = TrackingFilterDialog(mContext, this)
        // The summary is narrowed by the chosen groups and vehicles; company and branch choices
        // only lead to them.
        filterDialog.hideObjectFilter()
        // Only the last two callback values are kept. The dialog closes after the new fetch has
        // started.
        filterDialog.onFilterApplied = { _, _, groupIds, vehicleIds ->
            filterGroup = groupIds
            filterVehicle = vehicleIds
            fetchSummary("Filter")
            filterDialog.dismissDialog()
        }
    }

    private fun setupItemClick() {
        adapter.setOnItemClick { _, item ->
            if (isNetworkConnected()) {
                item ?: return@setOnItemClick
                // Clears any pending sub-action, which fetchSummary would otherwise send with its
                // next request.
                helper.subAction = ""
                // Keeps the text before the first slash, so "km/h" becomes "km" and "mph" stays
                // "mph".
                val speedUnit = when(item.speedUnit.split("/").isNotEmpty()){
                    true -> item.speedUnit.split("/")[0]
                    else-> ""
                }
                val intent = Intent(requireContext(), TravelDetail::class.java).apply {
                    // The detail screen gets the full date-times in milliseconds, while
                    // fetchSummary sends only the date parts.
                    putExtra(ExtraKeys.FROM_DATE, dateRangeView.fromDateTime.timeInMillis)
                    putExtra(ExtraKeys.TO_DATE, dateRangeView.toDateTime.timeInMillis)
                    putExtra("vehicleId", item.vehicleId)
                    putExtra("vehicleNumber", item.vehicleNumber)
                    putExtra(ExtraKeys.SPEED_UNIT, speedUnit)
                }
                startActivity(intent)
            } else {
                showNetworkError()
            }
        }
    }

    private fun fetchSummary(title: String) {
        // Time of day is dropped, so the request covers whole days.
        val fromDate = DateUtils.toDateStringWithoutTimeStamp(dateRangeView.fromDateTime)

        val toDate = DateUtils.toDateStringWithoutTimeStamp(dateRangeView.toDateTime)

        progressDialog?.show()
        // A request still in flight is dropped, so its late reply can't replace this one's rows.
        disposable?.dispose()
        // Old rows disappear at once while the new request loads.
        adapter.clearItems()

        apiService.request(
            method = "getTravelSummary",
            userId = helper.userId,
            fromDate = fromDate,
            toDate = toDate,
            groupId = filterGroup,
            vehicleId = filterVehicle,
            status = filterStatus,
            title = title,
            clientId = "1228",
            subModule = "Overview",
            isExport = 0,
            subAction = helper.subAction
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ApiResponse<ArrayList<TravelSummaryItem>>> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    // Stored so a later fetch or onDestroyView can dispose of this request.
                    disposable = d
                }

                override fun onNext(response: ApiResponse<ArrayList<TravelSummaryItem>>){
                    // The sub-action already sent is cleared so it isn't repeated on the next
                    // request.
                    helper.subAction = ""
                    progressDialog?.dismiss()
                    // Clears again so any rows added while the request ran are gone before the
                    // reply fills the list.
                    adapter.clearItems()
                    if (response.isSuccessful) {
                        val items = response.data
                        if (items.size > 0) {
                            tvNoData?.visibility = View.GONE
                            // The adapter takes a list with nullable elements, so the reply list
                            // is cast to that type.
                            adapter.updateItems(items as ArrayList<TravelSummaryItem?>)
                        } else {
                            tvNoData?.text = requireContext().getString(R.string.no_data)
                            tvNoData?.visibility = View.VISIBLE
                        }
                    } else {
                        // A failed reply shows an error and hides the no-data text, leaving the
                        // list empty.
                        showError(requireContext().getString(R.string.oops_something_wrong_server))
                        tvNoData?.visibility = View.GONE
                    }
                }

                override fun onError(e: Throwable) {
                    // A transport error leaves the cleared list and the no-data text as they were.
                    progressDialog?.dismiss()
                    showError(requireContext().getString(R.string.oops_something_wrong_server))
                }

            })
    }

    private fun showProgressDialog() {
        // The loading dialog is shown as soon as it is built, covering the first load.
        progressDialog = LoadingDialog(requireContext(), R.style.CustomDialogTheme).apply {
            show()
        }
    }
}

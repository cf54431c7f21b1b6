/*
 * Shows a list of vehicles grouped by expiry status, fetched once from the API when the view is
 * created. setupViews reads an optional preset filter from the arguments, builds the filter dialog
 * and the list, and then starts loadExpiryVehicles. The response is reordered and kept in
 * tempVehicleList, and every status filter is rebuilt from that full copy by filterVehicles. The
 * status filter is picked in the dialog and applied through onClick, while typing in the search
 * box narrows the adapter's current items through its own text filter.
 */
package com.taltator.flitrack.vts.reports.expiry

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welratec.report.overview.BaseRecyclerView
import com.taltator.eagleeyetrackingsolutions.vts.BuildConfig
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.FilterItemAdapter
import com.taltator.flitrack.vts.adapters.VehicleListAdapter
import com.taltator.flitrack.vts.extra.DateUtils2
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.main.SupportContactActivity
import com.taltator.flitrack.vts.main.SupportNormalUserActivity
import com.taltator.flitrack.vts.models.ExpiryFilterItem
import com.taltator.flitrack.vts.models.ExpiryVehicleItem
import com.taltator.flitrack.vts.widgets.BaseFragment
import com.taltator.flitrack.vts.widgets.BaseListAdapter
import com.taltator.flitrack.vts.base.BaseObserver as ApiCallback
import com.taltator.flitrack.vts.network.RequestBuilder as RequestParams
import com.taltator.flitrack.vts.network.ApiResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class VehicleExpiryFragment : BaseFragment(), TextWatcher, View.OnClickListener {

    /**
     * Comma-separated expiry status codes to show; "-1" in the first position means every vehicle
     * is shown.
     */
    private var selectedFilter = "-1"
    /**
     * Initial checked states of the dialog rows; buildFilterItems reads them, so they must be set
     * before it runs.
     */
    private var expiredChecked = true
    private var allChecked = true

    /**
     * Full, unfiltered list in display order; filterVehicles always copies from here, so status
     * filters never compound.
     */
    private lateinit var tempVehicleList: ArrayList<ExpiryVehicleItem>
    private lateinit var adapter: VehicleListAdapter

    private lateinit var dialogView: View
    private lateinit var filterDialog: AlertDialog
    private lateinit var filterAdapter: FilterItemAdapter

    fun setupViews() {
        // A preset filter checks only the Expired row in the dialog and replaces the default "-1".
        // For example, a preset of "0" shows expired vehicles only once data arrives.
        arguments?.getString(ExtraKeys.EXPIRY_FILTER)?.let {
            selectedFilter = it
            expiredChecked = true
            allChecked = false
        }

        filterDialog = AlertDialog.Builder(myContext, R.style.AlerDialogTheme).create()
        dialogView = View.inflate(myContext, R.layout.lay_vehicle_expiry_dialog, null)
        filterDialog.setView(dialogView)
        // With the dialog not cancelable, the apply and cancel buttons are the only way to close
        // it.
        filterDialog.setCancelable(false)

        tempVehicleList = ArrayList()
        adapter = VehicleListAdapter()

        val vehicleListView = requireView().findViewById<BaseRecyclerView>(R.id.rvVehicleList)
        vehicleListView.layoutManager = LinearLayoutManager(myContext)
        vehicleListView.adapter = adapter
        requireView().findViewById<EditText>(R.id.edSearch).addTextChangedListener(this)
        // The mapper returns each item's vehicle field, which the search text is matched against.
        adapter.setTextMapper(VehicleNameMapper())

        filterAdapter = FilterItemAdapter()

        dialogView.findViewById<RecyclerView>(R.id.rvFilter).apply {
            adapter = filterAdapter
        }
        filterAdapter.setItems(buildFilterItems())

        requireView().findViewById<AppCompatButton>(R.id.btnSupport).apply {
            setOnClickListener {
                if (isNetworkAvailable()) {
                    // Level 2 opens the contact screen as a main user. A level above 2 in the
                    // named application opens it as a sub user. Otherwise the normal-user screen
                    // opens only when support details are enabled, and a null intent starts
                    // nothing.
                    val supportIntent = if (helper.userLevelId == 2)
                        Intent(
                            myContext,
                            SupportContactActivity::class.java
                        ).putExtra(ExtraKeys.IS_SUB_USER, false)
                    else if (helper.userLevelId > 2 && BuildConfig.APPLICATION_ID == "com.example.partnerapp")
                        Intent(
                            myContext,
                            SupportContactActivity::class.java
                        ).putExtra(ExtraKeys.IS_SUB_USER, true)
                    else if (helper.isShowSupportDetail) Intent(
                        myContext,
                        SupportNormalUserActivity::class.java
                    )
                    else {
                        null
                    }
                    supportIntent?.let { startActivity(it) }
                } else {
                    showNoNetwork()
                }
            }
            // Visible for level 2, for the named application at any level, or when support details
            // are enabled and the mail or phone is longer than one character. For example, a level
            // 1 user in that application sees the button, but a click starts an activity only if
            // isShowSupportDetail is set.
            visibility = if (
                helper.userLevelId == 2
                || (BuildConfig.APPLICATION_ID == "com.example.partnerapp")
                || (helper.isShowSupportDetail && (helper.supportMail.length > 1 || helper.supportCall.length > 1))) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        loadExpiryVehicles()
    }

    private fun loadExpiryVehicles() {
        if (isNetworkAvailable()) {
            showProgress()
            // The catch only covers exceptions thrown while building or subscribing to the
            // request, and it hides the progress shown just above.
            try {
                getApiService().getExpiryList(
                    RequestParams.build(
                        "user_id" to helper.userId,
                        "project_id" to helper.projectId
                    )
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object :
                        ApiCallback<ApiResponse<ArrayList<ExpiryVehicleItem>>>(this) {
                        override fun onResponse(response: ApiResponse<ArrayList<ExpiryVehicleItem>>?) {
                            val dataList = response?.data
                            // A null body or data leaves the list unchanged.
                            if (dataList != null) {
                                val newList = ArrayList<ExpiryVehicleItem>()
                                val expiredList = ArrayList<ExpiryVehicleItem>()
                                val activeList = ArrayList<ExpiryVehicleItem>()
                                val inactiveList = ArrayList<ExpiryVehicleItem>()
                                dataList.forEach {
                                    // Items whose status is not 0, 1 or 2 fall into no group and
                                    // are never shown.
                                    when (it.expiryStatus) {
                                        1 -> activeList.add(it)
                                        2 -> inactiveList.add(it)
                                        0 -> expiredList.add(it)
                                    }
                                }
                                // Expired first, then inactive licenses, then active ones
                                newList.addAll(expiredList)
                                newList.addAll(inactiveList)
                                newList.addAll(activeList)
                                // The unfiltered copy must be stored before filterVehicles runs,
                                // because the filter reads from it. The call below then reapplies
                                // any preset filter over the unfiltered items just set.
                                tempVehicleList.addAll(newList)
                                adapter.setItems(newList)
                                filterVehicles(selectedFilter)
                            }
                        }
                    })
            } catch (e: Exception) {
                hideProgress()
                e.printStackTrace()
                showError(myContext.getString(R.string.oops_something_wrong_server))
            }
        } else {
            showNoNetwork()
        }
    }

    /**
     * Each row pairs a label with the status code it selects. getSelectedFilter is expected to
     * return these codes joined by commas.
     */
    private fun buildFilterItems() = arrayListOf<ExpiryFilterItem>().apply {
        add(ExpiryFilterItem(myContext.getString(R.string.all), -1, allChecked))
        add(ExpiryFilterItem(myContext.getString(R.string.expired), 0, expiredChecked))
        add(ExpiryFilterItem(myContext.getString(R.string.inactive_license), 2, allChecked))
        add(ExpiryFilterItem(myContext.getString(R.string.active), 1, allChecked))
    }

    private fun showFilterDialog() {
        // Listeners are attached again on each show and route both buttons to onClick.
        dialogView.findViewById<AppCompatButton>(R.id.btnApplyFilter).setOnClickListener(this)
        dialogView.findViewById<AppCompatButton>(R.id.btnCancelFilter).setOnClickListener(this)
        filterDialog.show()
    }

    private fun filterVehicles(criteria: String) {
        val expiryArray = criteria.split(",")

        val tempList = ArrayList<ExpiryVehicleItem>()
        // Only the first code is checked for "-1", so "-1,0" also shows every vehicle.
        if (expiryArray[0] == "-1") {
            tempList.addAll(tempVehicleList)
        } else {
            // For example, "0,2," splits to ["0","2",""], and the trailing empty entry is dropped,
            // so items with status 0 or 2 are kept in their stored order.
            val condition = criteria.split(",").dropLastWhile { it.isEmpty() }
            tempVehicleList.forEach {
                if (condition.contains(it.expiryStatus.toString()))
                    tempList.add(it)
            }
        }

        // The visible list is replaced rather than merged, so any search narrowing is lost until
        // the text changes again.
        adapter.clear()
        adapter.setItems(tempList)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_vehicle_expiry, container, false).apply {
            setToolbarTitle(getString(R.string.vehicle_expiry))
            // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
            // fragment.
            setHasOptionsMenu(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews uses requireView, so it can only run once the view exists.
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The shared menu is reused here and its settings item is hidden.
        inflater.inflate(R.menu.menu_livetracking, menu)
        val itemSetting = menu.findItem(R.id.menu_setting)
        itemSetting.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_filter) {
            // Returns the default result even after handling the filter item.
            showFilterDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        try {
            // Narrows the adapter's current items by the typed text; any exception is only logged.
            adapter.filter.filter(s)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnApplyFilter -> {
                // The status filter is applied from the unfiltered copy before the dialog closes.
                // A failure to refresh the vehicle button is only logged, so the dialog still
                // closes.
                filterVehicles(filterAdapter.getSelectedFilter())
                try {
                    DateUtils2.refreshVehicleButton(
                        myContext,
                        requireView().findViewById<Button>(R.id.btnVehicle)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                filterDialog.dismiss()
            }
            R.id.btnCancelFilter -> {
                // Cancel leaves both the list and the dialog's checked rows as they are.
                filterDialog.dismiss()
            }
        }
    }

    class VehicleNameMapper : BaseListAdapter.TextMapper<ExpiryVehicleItem> {
        override fun apply(entry: ExpiryVehicleItem) = entry.vehicle
    }
}

/*
 * Builds one reusable modal dialog in which the user narrows tracking data by company, branch,
 * group and object, plus a fixed "based on" choice between distance and duration. Each section is
 * a TrackingFilterContainer whose RecyclerView is bound to its own adapter. Tapping a section
 * header toggles its list, and opening a list fetches items from the API, scoped by the selections
 * in the sections above it. Loaded items are re-checked against an id string saved when the list
 * was opened, cached for the search watcher, and counted into the section's label. A new selection
 * higher up clears the saved ids and loaded items below it, and Apply reads every adapter's
 * current selection and passes it to both optional callbacks.
 */
package com.taltator.flitrack.vts.widgets

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.BasedOnFilterAdapter
import com.taltator.flitrack.vts.adapters.BranchFilterAdapter
import com.taltator.flitrack.vts.adapters.CompanyFilterAdapter
import com.taltator.flitrack.vts.adapters.FilterListAdapter
import com.taltator.flitrack.vts.adapters.GroupFilterAdapter
import com.taltator.flitrack.vts.adapters.ObjectFilterAdapter
import com.taltator.flitrack.vts.base.BaseObserver
import com.taltator.flitrack.vts.base.BaseView
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.extra.NetworkUtils
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem
import com.taltator.flitrack.vts.models.BranchItem
import com.taltator.flitrack.vts.models.CompanyItem
import com.taltator.flitrack.vts.models.GroupItem
import com.taltator.flitrack.vts.models.VehicleItem
import com.taltator.flitrack.vts.network.ApiResponse
import com.taltator.flitrack.vts.network.ApiService
import com.taltator.flitrack.vts.network.MyRetrofit
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * The context inflates the layout and supplies strings, toasts, preferences and network checks,
 * and it is cast to Activity when network settings are opened. The baseView is handed to every
 * BaseObserver the requests subscribe with. The class is itself the click listener for the five
 * section headers and the Cancel and Apply buttons.
 */
class TrackingFilterDialog(private val context: Context, private val baseView: BaseView) :
    View.OnClickListener {

    /**
     * Invoked on Apply with each adapter's getSelection().value as it stands at that moment. Any
     * argument can be null when that adapter holds no selection.
     */
    var onFilterApplied: ((companyIds: String?, branchIds: String?, groupIds: String?, vehicleIds: String?) -> Unit)? =
        null
    /**
     * Invoked on Apply right after onFilterApplied, with the based-on selection in place of the
     * group and object ids. When both callbacks are set, both fire on the same tap.
     */
    var onFilterAppliedCompact: ((companyIds: String?, branchIds: String?, trackType: String?) -> Unit)? =
        null

    /**
     * These four fields hold the last values passed to the callbacks. Apply overwrites all four.
     * Opening the company list nulls the three below it, and opening the branch, group or object
     * list nulls its own field and those below. Apply reads the adapters directly, so nulling
     * these fields never loses a selection.
     */
    private var companyIds: String? = null
    private var groupIds: String? = null
    private var vehicleIds: String? = null
    private var branchIds: String? = null

    /**
     * Each flag mirrors its section's "All" checkbox. The count listener sets a flag to true when
     * the checked count equals the adapter's item count, and the All button flips it.
     */
    private var companyAllChecked: Boolean = false
    private var branchAllChecked: Boolean = false
    private var groupAllChecked: Boolean = false
    private var vehicleAllChecked: Boolean = false
    /**
     * This flag starts true, so the first tap on the based-on All button sets it to false and
     * calls selectAll(false).
     */
    private var basedOnAllChecked: Boolean = true

    /**
     * The dialog and its view are built once and reused by every show() call. The adapters also
     * outlive a dismiss, so selections made in one session are still present in the next.
     */
    private val dialog = AlertDialog.Builder(context, R.style.AlerDialogTheme).create()
    /**
     * Every section, button, progress bar and header group is looked up inside this one inflated
     * view.
     */
    private val dialogView = View.inflate(context, R.layout.lay_dialog, null)
    /**
     * Each prev field is the section's comma-separated selection, captured when its list is
     * opened. The matching load callback splits it to re-check returned items. An empty string
     * means there is nothing to restore. The selection listeners reset these fields to empty, and
     * so does opening a list higher up.
     */
    private var prevCompanyFilterCompanyIds: String? = ""
    private var prevGroupFilterGroupIds: String? = ""
    private var prevVehicleFilterVehicleIds: String? = ""
    private var prevBranchFilterBranchIds: String? = ""
    /**
     * Starts as "0" and is replaced on Apply by the based-on adapter's selection, which may be
     * null.
     */
    private var trackType: String? = "0"
    private val companyFilterAdapter = CompanyFilterAdapter()
    private val branchFilterAdapter = BranchFilterAdapter()
    private val groupFilterAdapter = GroupFilterAdapter()
    private val objectFilterAdapter = ObjectFilterAdapter()
    private val basedOnFilterAdapter = BasedOnFilterAdapter()

    /**
     * Each list caches the full item list from the last successful load of its section. The search
     * watcher refills the adapter from this cache when the query becomes empty, because a filtered
     * adapter no longer holds every item.
     */
    private val companyList = ArrayList<CompanyItem>()
    private val branchList = ArrayList<BranchItem>()
    private val groupList = ArrayList<GroupItem>()
    private val vehicleList = ArrayList<VehicleItem>()

    /**
     * Holds two fixed entries built in init. It is never fetched from the server and doubles as
     * the restore source for based-on searches.
     */
    private var basedOnList = ArrayList<AddDeviceSpinnerItem>()

    init {
        val basedOnArray = arrayOf(
            AddDeviceSpinnerItem(1, context.getString(R.string.distance)),
            AddDeviceSpinnerItem(2, context.getString(R.string.duration))
        )

        // The array is copied into the ArrayList that the based-on section loads from and restores
        // searches from.
        basedOnList = ArrayList(basedOnArray.toList())

        // The company selection listener only clears the saved ids of the lower sections. Their
        // adapters and labels are cleared by the count listener set up below.
        companyFilterAdapter.setSelectionListener(CompanySelectionListener())
        // Changing the company selection resets the dependent filters
        companyFilterAdapter.setOnCountChangeListener { t ->
            companyAllChecked = t.toInt() == companyFilterAdapter.getItems().size
            // The argument t is the checked count as a string, and it is compared with the
            // adapter's size to decide the All tick. For example, 3 checked out of 3 items ticks
            // All, and 2 out of 3 leaves it unticked. The same text is then shown as the section's
            // count.
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                .findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = companyAllChecked
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                .findViewById<AppCompatTextView>(R.id.tvFilterCount).text = t

            // The lower sections' count labels are written as "0" here directly, next to clearing
            // their adapters. They stay in step with the emptied lists until those lists are
            // loaded again.
            branchFilterAdapter.clearItems()
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                .findViewById<AppCompatTextView>(R.id.tvFilterCount).text = "0"

            groupFilterAdapter.clearItems()
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                .findViewById<AppCompatTextView>(R.id.tvFilterCount).text = "0"

            objectFilterAdapter.clearItems()
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                .findViewById<AppCompatTextView>(R.id.tvFilterCount).text = "0"

        }
        // Branch counts follow the company pattern but clear nothing below. The group and object
        // lists are cleared by BranchSelectionListener instead.
        branchFilterAdapter.setSelectionListener(BranchSelectionListener())
        branchFilterAdapter.setOnCountChangeListener { t ->
            branchAllChecked = t.toInt() == branchFilterAdapter.getItems().size
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                .findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = branchAllChecked
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                .findViewById<AppCompatTextView>(R.id.tvFilterCount).text = t
        }
        // Group count handling. Stale object items are cleared by GroupSelectionListener, not
        // here.
        groupFilterAdapter.setSelectionListener(GroupSelectionListener())
        groupFilterAdapter.setOnCountChangeListener { t ->
            groupAllChecked = t.toInt() == groupFilterAdapter.getItems().size
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                .findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = groupAllChecked
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                .findViewById<AppCompatTextView>(R.id.tvFilterCount).text = t
        }
        // Object count handling. This is the lowest section, so nothing depends on it.
        objectFilterAdapter.setSelectionListener(ObjectSelectionListener())
        objectFilterAdapter.setOnCountChangeListener { t ->
            vehicleAllChecked = t.toInt() == objectFilterAdapter.getItems().size
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                .findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = vehicleAllChecked
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                .findViewById<AppCompatTextView>(R.id.tvFilterCount).text = t
        }
        // The based-on count only drives the All checkbox, and no count label is written for this
        // section.
        basedOnFilterAdapter.setSelectionListener(BasedOnSelectionListener())
        basedOnFilterAdapter.setOnCountChangeListener { t ->
            basedOnAllChecked = t.toInt() == basedOnFilterAdapter.getItems().size
            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn)
                .findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = basedOnAllChecked
        }

        // With cancelable set to false, back presses and outside taps do not close the dialog. It
        // closes only through Cancel or a caller's dismissDialog(), because Apply leaves it open.
        dialog.setView(dialogView)
        dialog.setCancelable(false)

        dialogView.apply {

            // Shows the live-tracking block of the layout and hides the settings block. The safe
            // calls skip either block if its id is not in the inflated layout.
            findViewById<View>(R.id.layLiveTrackingFilter)?.visibility = View.VISIBLE
            findViewById<View>(R.id.layLiveTrackingSettingFilter)?.visibility = View.GONE

            // The lookups are scoped to each container, so the shared ids rvFilter, chkAllValue
            // and edFilterSearch resolve to a different view in each section.
            findViewById<TrackingFilterContainer>(R.id.layFilterCompany).apply {
                findViewById<RecyclerView>(R.id.rvFilter).adapter = companyFilterAdapter
            }

            findViewById<TrackingFilterContainer>(R.id.layFilterBranch).apply {
                findViewById<RecyclerView>(R.id.rvFilter).adapter = branchFilterAdapter
            }

            findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy).apply {
                findViewById<RecyclerView>(R.id.rvFilter).adapter = groupFilterAdapter
            }

            findViewById<TrackingFilterContainer>(R.id.layFilterObject).apply {
                findViewById<RecyclerView>(R.id.rvFilter).adapter = objectFilterAdapter
            }

            findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn).apply {
                findViewById<RecyclerView>(R.id.rvFilter).adapter = basedOnFilterAdapter
            }

            // A header tap goes to onClick, which branches on the container id. The All button
            // toggles the flag, updates the checkbox and asks the adapter to select or clear every
            // item.
            findViewById<TrackingFilterContainer>(R.id.layFilterCompany).apply {
                setOnClickListener(this@TrackingFilterDialog)

                findViewById<View>(R.id.btnFilterListAll).setOnClickListener {
                    companyAllChecked = !companyAllChecked
                    findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = companyAllChecked
                    companyFilterAdapter.selectAll(companyAllChecked)
                }
            }

            // Same All-toggle pattern for branches.
            findViewById<TrackingFilterContainer>(R.id.layFilterBranch).apply {
                setOnClickListener(this@TrackingFilterDialog)

                findViewById<View>(R.id.btnFilterListAll).setOnClickListener {
                    branchAllChecked = !branchAllChecked
                    findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = branchAllChecked
                    branchFilterAdapter.selectAll(branchAllChecked)
                }
            }

            // Same All-toggle pattern for groups.
            findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy).apply {
                setOnClickListener(this@TrackingFilterDialog)

                findViewById<View>(R.id.btnFilterListAll).setOnClickListener {
                    groupAllChecked = !groupAllChecked
                    findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = groupAllChecked
                    groupFilterAdapter.selectAll(groupAllChecked)
                }
            }

            // Same All-toggle pattern for objects.
            findViewById<TrackingFilterContainer>(R.id.layFilterObject).apply {
                setOnClickListener(this@TrackingFilterDialog)

                findViewById<View>(R.id.btnFilterListAll).setOnClickListener {
                    vehicleAllChecked = !vehicleAllChecked
                    findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = vehicleAllChecked
                    objectFilterAdapter.selectAll(vehicleAllChecked)
                }
            }

            // Same All-toggle pattern for the based-on section.
            findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn).apply {
                setOnClickListener(this@TrackingFilterDialog)

                findViewById<View>(R.id.btnFilterListAll).setOnClickListener {
                    basedOnAllChecked = !basedOnAllChecked
                    findViewById<AppCompatCheckBox>(R.id.chkAllValue).isChecked = basedOnAllChecked
                    basedOnFilterAdapter.selectAll(basedOnAllChecked)
                }
            }


            // Both buttons route to onClick, which tells them apart by view id.
            findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener(this@TrackingFilterDialog)
            findViewById<AppCompatButton>(R.id.btnApply).setOnClickListener(this@TrackingFilterDialog)


            // The numeric code passed to each watcher (1 company, 2 branch, 3 group, 4 object, 5
            // based-on) has to match the when branches in afterTextChanged. Those branches use it
            // to pick the container and the cache to restore.
            findViewById<TrackingFilterContainer>(R.id.layFilterCompany).apply {
                findViewById<TextInputEditText>(R.id.edFilterSearch).apply {
                    addTextChangedListener(
                        SearchTextWatcher<CompanyItem>(
                            1,
                            this,
                            companyFilterAdapter
                        )
                    )
                }
            }

            // Code 2 ties this watcher to the branch container and branchList.
            findViewById<TrackingFilterContainer>(R.id.layFilterBranch).apply {
                findViewById<TextInputEditText>(R.id.edFilterSearch).apply {
                    addTextChangedListener(
                        SearchTextWatcher<BranchItem>(
                            2,
                            this,
                            branchFilterAdapter
                        )
                    )
                }
            }

            // Code 3 ties this watcher to the group container and groupList.
            findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy).apply {
                findViewById<TextInputEditText>(R.id.edFilterSearch).apply {
                    addTextChangedListener(
                        SearchTextWatcher<GroupItem>(
                            3,
                            this,
                            groupFilterAdapter
                        )
                    )
                }
            }

            // Code 4 ties this watcher to the object container and vehicleList.
            findViewById<TrackingFilterContainer>(R.id.layFilterObject).apply {
                findViewById<TextInputEditText>(R.id.edFilterSearch).apply {
                    addTextChangedListener(
                        SearchTextWatcher<VehicleItem>(
                            4,
                            this,
                            objectFilterAdapter
                        )
                    )
                }
            }

            // Code 5 ties this watcher to the based-on container and basedOnList.
            findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn).apply {
                findViewById<TextInputEditText>(R.id.edFilterSearch).apply {
                    addTextChangedListener(
                        SearchTextWatcher<AddDeviceSpinnerItem>(
                            5,
                            this,
                            basedOnFilterAdapter
                        )
                    )
                }
            }
        }

    }

    /**
     * Re-shows the same dialog instance. Lists closed on the last Apply or Cancel stay closed, and
     * adapter selections stay as they were.
     */
    fun show() {
        dialog.show()
    }

    /**
     * Each header branch checks whether its list is GONE. If it is, the tap opens the list: it
     * snapshots and resets state, hides the other lists, and fetches or fills items. Otherwise the
     * tap closes the list. Apply and Cancel close every list.
     */
    override fun onClick(v: View) {
        when (v.id) {

            R.id.layFilterCompany -> {
                // The header group is made visible first. A successful load hides it again while a
                // list is open.
                dialogView.findViewById<Group>(R.id.groupDialogHeader)?.visibility = View.VISIBLE
                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany).apply {
                    // A GONE list means this tap opens it, and any other visibility means the tap
                    // closes it.
                    findViewById<ConstraintLayout>(R.id.layFilterList)?.let { layFilterList ->
                        if (layFilterList.visibility == View.GONE) {
                            // The current company selection is saved before the reload, so onNext
                            // can re-check the same companies. The search box is cleared so the
                            // reloaded list starts unfiltered. Branch, group and object ids,
                            // snapshots and All flags are reset because they depend on the company
                            // choice. All of this happens before the network check, so it also
                            // happens when offline.
                            prevCompanyFilterCompanyIds =
                                companyFilterAdapter.getSelection().value
                            findViewById<AppCompatEditText>(R.id.edFilterSearch)?.text!!.clear()
                            branchIds = null
                            prevBranchFilterBranchIds = ""
                            branchAllChecked = false
                            groupIds = null
                            prevGroupFilterGroupIds = ""
                            groupAllChecked = false
                            vehicleIds = null
                            prevVehicleFilterVehicleIds = ""
                            vehicleAllChecked = false

                            // When offline, the network settings screen is opened, and the resets
                            // above are not undone.
                            if (isNetworkConnected()) {
                                findViewById<AppCompatTextView>(R.id.tvAllValue)?.text =
                                    context.getString(R.string.all)
                                findViewById<AppCompatCheckBox>(R.id.chkAllValue)?.isChecked =
                                    companyAllChecked

                                // Only one section list is open at a time, so every other
                                // section's list is hidden before loading.
                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                // The company list itself is made visible only inside the load
                                // callback, once data has arrived.
                                loadCompanies()
                            } else {
                                openNetworkSettings()
                            }
                        } else {
                            // Closing hides the list and the no-data label and shows the list
                            // group again. This undoes any state an earlier search left, so the
                            // next open starts normal.
                            findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.GONE
                            findViewById<AppCompatTextView>(R.id.tvFilterNoData)?.visibility =
                                View.GONE
                            findViewById<Group>(R.id.groupFilterList)?.visibility =
                                View.VISIBLE
                        }
                    }
                }
            }

            R.id.layFilterBranch -> {
                dialogView.findViewById<Group>(R.id.groupDialogHeader)?.visibility = View.VISIBLE
                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch).apply {
                    findViewById<ConstraintLayout>(R.id.layFilterList)?.let { layFilterList ->
                        if (layFilterList.visibility == View.GONE) {
                            // The branch selection is saved for re-checking. Company state is left
                            // alone, and only the group and object state below is reset.
                            prevBranchFilterBranchIds =
                                branchFilterAdapter.getSelection().value
                            branchIds = null
                            findViewById<AppCompatEditText>(R.id.edFilterSearch)?.text!!.clear()
                            groupIds = null
                            prevGroupFilterGroupIds = ""
                            groupAllChecked = false
                            vehicleIds = null
                            prevVehicleFilterVehicleIds = ""
                            vehicleAllChecked = false

                            if (isNetworkConnected()) {
                                findViewById<AppCompatTextView>(R.id.tvAllValue)?.text =
                                    context.getString(R.string.all)
                                findViewById<AppCompatCheckBox>(R.id.chkAllValue)?.isChecked =
                                    branchAllChecked

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                // Branches are requested only for a chosen company. With no
                                // company selection, a toast is shown and the branch list stays
                                // closed.
                                if (companyFilterAdapter.getSelection().value != null) {
                                    loadBranches(companyFilterAdapter.getSelection().value)
                                } else {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.please_select_company),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } else {
                                openNetworkSettings()
                            }
                        } else {
                            findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.GONE
                            findViewById<AppCompatTextView>(R.id.tvFilterNoData)?.visibility =
                                View.GONE
                            findViewById<Group>(R.id.groupFilterList)?.visibility =
                                View.VISIBLE
                        }
                    }
                }
            }

            R.id.layFilterGroupBy -> {
                dialogView.findViewById<Group>(R.id.groupDialogHeader)?.visibility = View.VISIBLE
                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy).apply {
                    findViewById<ConstraintLayout>(R.id.layFilterList)?.let { layFilterList ->
                        if (layFilterList.visibility == View.GONE) {
                            // The group selection is saved for re-checking, and only object state
                            // below is reset.
                            prevGroupFilterGroupIds =
                                groupFilterAdapter.getSelection().value
                            groupIds = null
                            findViewById<AppCompatEditText>(R.id.edFilterSearch)?.text?.clear()
                            vehicleIds = null
                            prevVehicleFilterVehicleIds = ""
                            vehicleAllChecked = false

                            if (isNetworkConnected()) {
                                findViewById<AppCompatTextView>(R.id.tvAllValue)?.text =
                                    context.getString(R.string.all)
                                findViewById<AppCompatCheckBox>(R.id.chkAllValue)?.isChecked =
                                    groupAllChecked

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                // A chosen branch narrows the groups further. With a company but
                                // no branch, null is sent as the branch ids. With no company, a
                                // toast is shown instead.
                                if ((companyFilterAdapter.getSelection().value != null) && (branchFilterAdapter.getSelection().value != null)) {
                                    loadGroups(
                                        companyFilterAdapter.getSelection().value,
                                        branchFilterAdapter.getSelection().value
                                    )
                                } else if (companyFilterAdapter.getSelection().value != null) {
                                    loadGroups(
                                        companyFilterAdapter.getSelection().value, null
                                    )
                                } else {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.please_select_company),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } else {
                                openNetworkSettings()
                            }
                        } else {
                            findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.GONE
                            findViewById<AppCompatTextView>(R.id.tvFilterNoData)?.visibility =
                                View.GONE
                            findViewById<Group>(R.id.groupFilterList)?.visibility =
                                View.VISIBLE
                        }
                    }
                }
            }

            R.id.layFilterObject -> {
                dialogView.findViewById<Group>(R.id.groupDialogHeader)?.visibility = View.VISIBLE
                // Unlike the other sections, this snapshot is taken on every header tap, including
                // a tap that closes the list.
                prevVehicleFilterVehicleIds =
                    objectFilterAdapter.getSelection().value
                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject).apply {
                    findViewById<ConstraintLayout>(R.id.layFilterList)?.let { layFilterList ->
                        if (layFilterList.visibility == View.GONE) {
                            vehicleIds = null
                            findViewById<AppCompatEditText>(R.id.edFilterSearch)?.text?.clear()

                            if (isNetworkConnected()) {
                                findViewById<AppCompatTextView>(R.id.tvAllValue)?.text =
                                    context.getString(R.string.all)
                                findViewById<AppCompatCheckBox>(R.id.chkAllValue)?.isChecked =
                                    vehicleAllChecked

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                // The list is hidden here and made visible again only by a
                                // non-empty vehicle response.
                                findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                // There are three cases, checked in order. Company, branch and
                                // group are passed when all three are set. Company and branch are
                                // passed with a null group. Company alone is passed with the group
                                // selection and a null branch. For example, company "5" with no
                                // branch and group "9" reaches the third case and calls
                                // loadVehicles("5", "9", null).
                                if ((companyFilterAdapter.getSelection().value != null) && (branchFilterAdapter.getSelection().value != null) && groupFilterAdapter.getSelection().value != null) {
                                    loadVehicles(
                                        companyFilterAdapter.getSelection().value,
                                        groupFilterAdapter.getSelection().value,
                                        branchFilterAdapter.getSelection().value
                                    )
                                } else if ((companyFilterAdapter.getSelection().value != null) && (branchFilterAdapter.getSelection().value != null)) {
                                    loadVehicles(
                                        companyFilterAdapter.getSelection().value,
                                        null,
                                        branchFilterAdapter.getSelection().value
                                    )
                                } else if (companyFilterAdapter.getSelection().value != null) {
                                    loadVehicles(
                                        companyFilterAdapter.getSelection().value,
                                        groupFilterAdapter.getSelection().value, null
                                    )
                                } else {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.please_select_company),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } else {
                                openNetworkSettings()
                            }
                        } else {
                            findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.GONE
                            findViewById<AppCompatTextView>(R.id.tvFilterNoData)?.visibility =
                                View.GONE
                            findViewById<Group>(R.id.groupFilterList)?.visibility =
                                View.VISIBLE
                        }
                    }
                }
            }


            // The based-on section fetches nothing. It fills from the fixed basedOnList, although
            // opening it still requires a network connection.
            R.id.layFilterBasedOn -> {
                dialogView.findViewById<Group>(R.id.groupDialogHeader)?.visibility = View.VISIBLE
                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn).apply {
                    findViewById<ConstraintLayout>(R.id.layFilterList)?.let { layFilterList ->
                        if (layFilterList.visibility == View.GONE) {
                            // The search box is cleared, and the search layout is hidden just
                            // below because this list has only two entries.
                            findViewById<AppCompatEditText>(R.id.edFilterSearch)?.text!!.clear()

                            if (isNetworkConnected()) {
                                findViewById<AppCompatTextView>(R.id.tvAllValue)?.text =
                                    context.getString(R.string.all)
                                findViewById<AppCompatCheckBox>(R.id.chkAllValue)?.isChecked =
                                    basedOnAllChecked
                                findViewById<TextInputLayout>(R.id.searchLayout)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.GONE

                                // The progress bar is hidden, the header group is hidden and the
                                // list is shown directly, because no request is pending.
                                basedOnFilterAdapter.addItems(basedOnList)
                                dialogView.findViewById<ProgressBar>(R.id.progressFilter)?.visibility =
                                    View.GONE
                                dialogView.findViewById<Group>(R.id.groupDialogHeader)?.visibility =
                                    View.GONE
                                findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                    View.VISIBLE
                            } else {
                                openNetworkSettings()
                            }
                        } else {
                            findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.GONE
                            findViewById<AppCompatTextView>(R.id.tvFilterNoData)?.visibility =
                                View.GONE
                            findViewById<Group>(R.id.groupFilterList)?.visibility =
                                View.VISIBLE
                        }
                    }
                }
            }

            // Apply closes every list, captures all five selections and fires the callbacks, but
            // leaves the dialog on screen.
            R.id.btnApply -> {
                dialogView.findViewById<Group>(R.id.groupDialogHeader)?.visibility = View.VISIBLE
                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE

                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE

                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE

                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE

                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE
                // The values come from the adapters rather than the fields, so selections still
                // reach the callbacks after opening a list has nulled those fields.
                companyIds = companyFilterAdapter.getSelection().value
                branchIds = branchFilterAdapter.getSelection().value
                groupIds = groupFilterAdapter.getSelection().value
                vehicleIds = objectFilterAdapter.getSelection().value
                trackType = basedOnFilterAdapter.getSelection().value
                onFilterApplied?.invoke(companyIds, branchIds, groupIds, vehicleIds)
                onFilterAppliedCompact?.invoke(companyIds, branchIds, trackType)
            }

            // Cancel only closes lists and dismisses. Selections stay in the adapters, so the next
            // show displays them again.
            R.id.btnCancel -> {
                // Cancel closes every list so the next show() starts with the sections collapsed.
                dialogView.findViewById<Group>(R.id.groupDialogHeader)?.visibility = View.VISIBLE
                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE

                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE

                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE

                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE

                dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn)
                    .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility = View.GONE
                dialog.dismiss()
            }
        }
    }

    /**
     * Lets callers close the dialog, for example after handling Apply, which does not dismiss it.
     */
    fun dismissDialog() {
        dialog.dismiss()
    }

    /**
     * Hides the whole object section, header included, not just its list.
     */
    fun hideObjectFilter() {
        dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject).visibility =
            View.GONE
    }

    /**
     * Hides the group and object sections and shows the based-on section. That leaves company,
     * branch and based-on visible, which are exactly the values onFilterAppliedCompact reports.
     */
    fun showBasedOnFilter() {
        dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy).visibility =
            View.GONE
        dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject).visibility =
            View.GONE
        dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn).visibility =
            View.VISIBLE
    }

    /**
     * Shows the progress bar, requests the user's companies, and hides the progress bar on both
     * error and success. On success it shows the company list, restores checks from
     * prevCompanyFilterCompanyIds, replaces the cache and adapter contents, and writes the count.
     */
    private fun loadCompanies() {

        dialogView.findViewById<ProgressBar>(R.id.progressFilter)?.visibility = View.VISIBLE
        try {
            // The call runs on the io scheduler and is observed on the main thread, so the
            // callbacks below can touch views. A new service and preferences object are created
            // for this call.
            createService().getCompanies(
                "getCompany",
                createSession().userId,
                null
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<ApiResponse<ArrayList<CompanyItem>>>(baseView) {
                    // The error is handed to BaseObserver first, and only then is the spinner
                    // hidden.
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        dialogView.findViewById<ProgressBar>(R.id.progressFilter).visibility =
                            View.GONE
                    }

                    // Unlike the other loaders, this one shows the list even when the data is null
                    // or empty, and shows no toast.
                    override fun onNext(response: ApiResponse<ArrayList<CompanyItem>>?) {
                        try {
                            dialogView.findViewById<ProgressBar>(R.id.progressFilter).visibility =
                                View.GONE
                            dialogView.findViewById<Group>(R.id.groupDialogHeader).visibility =
                                View.GONE
                            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                                .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.VISIBLE
                            // The variable sum counts the items re-checked from the saved ids. For
                            // example, saved "3, 7" splits and trims to ["3","7"], so returned ids
                            // 3, 5 and 7 leave 3 and 7 checked and 5 unchecked, and sum becomes 2.
                            // With nothing saved, the server's isChecked values are kept and sum
                            // stays 0.
                            var sum = 0
                            // Restore the check state of the previously selected companies
                            if (!prevCompanyFilterCompanyIds.isNullOrEmpty()) {
                                val prevCompanyIds =
                                    prevCompanyFilterCompanyIds.orEmpty().split(",")
                                        .map { it.trim() }

                                response?.data?.forEach {
                                    if (prevCompanyIds.contains(it.companyId.toString())) {
                                        sum += 1
                                        it.isChecked = true
                                    } else {
                                        it.isChecked = false
                                    }
                                }
                            }
                            // A null data field leaves both the cache and the adapter untouched.
                            // An empty list empties the cache.
                            response?.data?.let {
                                companyList.clear()
                                companyList.addAll(it)
                                companyFilterAdapter.addItems(it)
                            }

                            // The label shows the restored count, which can differ from the
                            // adapter's own count once the user changes the checks.
                            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                                .findViewById<AppCompatTextView>(R.id.tvFilterCount).text =
                                sum.toString()
                        } catch (e: Exception) {
                            // Exceptions while updating views are printed and otherwise ignored,
                            // so the list may stay half updated.
                            e.printStackTrace()
                        }
                    }
                })
        } catch (e: Exception) {
            // This catch covers building the service and subscribing, not the asynchronous
            // callbacks.
            e.printStackTrace()
        }
    }

    /**
     * The company ids argument is the company adapter's comma-separated selection, passed to the
     * server unchanged.
     */
    private fun loadBranches(companyIds: String?) {
        dialogView.findViewById<ProgressBar>(R.id.progressFilter)?.visibility = View.VISIBLE

        try {
            createService().getBranches("getBranch", createSession().userId, companyIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    BaseObserver<ApiResponse<ArrayList<BranchItem>>>(baseView) {
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        dialogView.findViewById<ProgressBar>(R.id.progressFilter).visibility =
                            View.GONE
                    }

                    override fun onNext(response: ApiResponse<ArrayList<BranchItem>>?) {
                        // The spinner is hidden before the data check, so it also disappears when
                        // the response has no data.
                        dialogView.findViewById<ProgressBar>(R.id.progressFilter).visibility =
                            View.GONE
                        // A response without data stops here and is reported, before the list,
                        // cache or count change any further.
                        val result =
                            response?.data ?: return onError(NullPointerException())
                        // A non-empty result opens the branch list, restores checks and replaces
                        // the cache. An empty result shows a toast and leaves the list closed and
                        // the cache unchanged. In both cases the count label is rewritten, showing
                        // "0" for an empty result.
                        var sum = 0
                        if (result.size > 0) {
                            dialogView.findViewById<Group>(R.id.groupDialogHeader).visibility =
                                View.GONE
                            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                                .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.VISIBLE
                            if (!prevBranchFilterBranchIds.isNullOrEmpty()) {
                                val prevBranchIds =
                                    prevBranchFilterBranchIds.orEmpty().split(",").map { it.trim() }

                                result.forEach {
                                    if (prevBranchIds.contains(it.branchId.toString())) {
                                        sum += 1
                                        it.isChecked = true
                                    } else {
                                        it.isChecked = false
                                    }
                                }
                            }
                            // The cache is replaced only here, so a search restore shows the last
                            // non-empty branch list.
                            branchList.clear()
                            branchList.addAll(result)
                            branchFilterAdapter.addItems(result)
                        } else {
                            Toast.makeText(
                                context,
                                context.getString(R.string.no_branch_available),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                            .findViewById<AppCompatTextView>(R.id.tvFilterCount).text =
                            sum.toString()
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The branch ids may be null when only a company is chosen. Both id strings are passed to the
     * server as they are.
     */
    private fun loadGroups(companyIds: String?, branchIds: String?) {
        dialogView.findViewById<ProgressBar>(R.id.progressFilter)?.visibility = View.VISIBLE

        try {
            createService().getGroups("getGroup", createSession().userId, companyIds, branchIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    BaseObserver<ApiResponse<ArrayList<GroupItem>>>(baseView) {
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        dialogView.findViewById<ProgressBar>(R.id.progressFilter).visibility =
                            View.GONE
                    }

                    override fun onNext(response: ApiResponse<ArrayList<GroupItem>>?) {
                        dialogView.findViewById<ProgressBar>(R.id.progressFilter).visibility =
                            View.GONE
                        // A missing data field is routed to onError, which hides the spinner and
                        // reports the error through BaseObserver.
                        val result =
                            response?.data ?: return onError(NullPointerException())
                        var sum = 0
                        // This follows the same open, restore and count steps as branches, or
                        // shows a toast with a "0" label when the result is empty.
                        if (result.size > 0) {
                            dialogView.findViewById<Group>(R.id.groupDialogHeader).visibility =
                                View.GONE
                            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                                .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.VISIBLE
                            if (!prevGroupFilterGroupIds.isNullOrEmpty()) {
                                val prevGroupIds =
                                    prevGroupFilterGroupIds.orEmpty().split(",").map { it.trim() }

                                result.forEach {
                                    if (prevGroupIds.contains(it.groupId.toString())) {
                                        sum += 1
                                        it.isChecked = true
                                    } else {
                                        it.isChecked = false
                                    }
                                }
                            }
                            // The group cache is replaced only on a non-empty result.
                            groupList.clear()
                            groupList.addAll(result)
                            groupFilterAdapter.addItems(result)
                        } else {
                            Toast.makeText(
                                context,
                                context.getString(R.string.no_group_available),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                            .findViewById<AppCompatTextView>(R.id.tvFilterCount).text =
                            sum.toString()

                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A new AppPrefs is created for each request, which reads the user id at call time.
     */
    private fun createSession() = AppPrefs(context)
    /**
     * Each request builds a fresh ApiService from the MyRetrofit instance.
     */
    private fun createService(): ApiService =
        MyRetrofit.getInstance(context).create(
            ApiService::class.java
        )

    /**
     * The parameter order is company, group, branch, and every caller in onClick passes its
     * arguments in that order. The progress bar is shown inside the try block, unlike the other
     * loaders.
     */
    private fun loadVehicles(companyIds: String?, groupIds: String?, branchIds: String?) {
        try {
            dialogView.findViewById<ProgressBar>(R.id.progressFilter)?.visibility = View.VISIBLE
            createService()
                .getAllVehicles(
                    "getAllVehicle",
                    createSession().userId,
                    companyIds,
                    groupIds,
                    branchIds
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    BaseObserver<ApiResponse<ArrayList<VehicleItem>>>(baseView) {
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        dialogView.findViewById<ProgressBar>(R.id.progressFilter).visibility =
                            View.GONE
                    }

                    override fun onNext(response: ApiResponse<ArrayList<VehicleItem>>?) {
                        dialogView.findViewById<ProgressBar>(R.id.progressFilter).visibility =
                            View.GONE
                        // A response without data is reported through onError before the list, the
                        // cache or the count changes.
                        val result =
                            response?.data ?: return onError(NullPointerException())
                        var sum = 0
                        if (result.size > 0) {
                            dialogView.findViewById<Group>(R.id.groupDialogHeader).visibility =
                                View.GONE
                            dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                                .findViewById<ConstraintLayout>(R.id.layFilterList)?.visibility =
                                View.VISIBLE

                            // Items are matched on vehicelId as that field is named, and otherwise
                            // follow the same re-check steps as the other sections.
                            if (!prevVehicleFilterVehicleIds.isNullOrEmpty()) {
                                val prevVehicleIds =
                                    prevVehicleFilterVehicleIds.orEmpty().split(",").map { it.trim() }

                                result.forEach {
                                    if (prevVehicleIds.contains(it.vehicelId.toString())) {
                                        sum += 1
                                        it.isChecked = true
                                    } else {
                                        it.isChecked = false
                                    }
                                }
                            }
                            // The vehicle cache is replaced only on a non-empty result, and an
                            // empty one shows a toast instead.
                            vehicleList.clear()
                            vehicleList.addAll(result)
                            objectFilterAdapter.addItems(result)
                        } else {
                            Toast.makeText(
                                context,
                                context.getString(R.string.no_data_avail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                            .findViewById<AppCompatTextView>(R.id.tvFilterCount).text =
                            sum.toString()

                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Checked before every list opens, the based-on list included.
     */
    private fun isNetworkConnected() = NetworkUtils.isOnline(context)

    /**
     * The context given to the dialog has to be an Activity here.
     */
    private fun openNetworkSettings() {
        NetworkUtils.openSettings(context as Activity)
    }

    /**
     * Each watcher is bound to one section through filterType and to that section's adapter. Only
     * afterTextChanged does any work.
     */
    inner class SearchTextWatcher<T>(
        private val filterType: Int,
        private val searchField: EditText,
        private val adapter: BaseListAdapter<T>
    ) :
        TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // The query is read from the field rather than from s, and lowercased with
            // Locale.ENGLISH so the result does not depend on the device language.
            val searchString = searchField.text.toString().lowercase(Locale.ENGLISH)

            // An unknown code falls back to the company container.
            val layList = when (filterType) {
                1 -> {
                    dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                }

                2 -> {
                    dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBranch)
                }

                3 -> {
                    dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterGroupBy)
                }

                4 -> {
                    dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterObject)
                }

                5 -> {
                    dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterBasedOn)
                }

                else -> {
                    dialogView.findViewById<TrackingFilterContainer>(R.id.layFilterCompany)
                }
            }

            // Only a truly empty query restores the list. A query of spaces still goes to the
            // adapter's filter.
            if (!searchString.equals("", ignoreCase = true)) {
                // The adapter filters its own items, and SearchResultListener receives the section
                // container it has to update.
                adapter.filter.filter(
                    searchString,
                    SearchResultListener(layList)
                )
            } else {
                // An empty search restores the full cached list
                when (filterType) {
                    // The adapter is cleared and refilled from the cache, so it shows every item
                    // from the last load. An unknown code restores nothing.
                    1 -> {
                        companyFilterAdapter.clearItems()
                        companyFilterAdapter.addItems(companyList)
                    }

                    2 -> {
                        branchFilterAdapter.clearItems()
                        branchFilterAdapter.addItems(branchList)
                    }

                    3 -> {
                        groupFilterAdapter.clearItems()
                        groupFilterAdapter.addItems(groupList)
                    }

                    4 -> {
                        objectFilterAdapter.clearItems()
                        objectFilterAdapter.addItems(vehicleList)
                    }

                    5 -> {
                        basedOnFilterAdapter.clearItems()
                        basedOnFilterAdapter.addItems(basedOnList)
                    }
                }

                // The list group is shown and the no-data label hidden, reversing what a search
                // with no matches may have set.
                layList?.apply {
                    findViewById<Group>(R.id.groupFilterList)?.visibility =
                        View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.tvFilterNoData)?.visibility =
                        View.GONE
                }
            }
        }

        /**
         * Intentionally empty, because filtering runs only after the text has changed.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        /**
         * Intentionally empty.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    /** A new choice of companies makes the saved branch, group and object choices stale. */
    inner class CompanySelectionListener : FilterListAdapter.SelectionListener {
        /**
         * Only the saved ids are cleared here. The loaded lower lists and their labels are cleared
         * by the company count listener set up in init.
         */
        override fun onSelectionChanged(ids: String?) {
            prevBranchFilterBranchIds = ""
            prevGroupFilterGroupIds = ""
            prevVehicleFilterVehicleIds = ""
        }
    }

    /** A new choice of branches makes the group and object lists below it stale. */
    inner class BranchSelectionListener : FilterListAdapter.SelectionListener {
        /**
         * Group and object items are cleared here, but their count labels are not reset.
         */
        override fun onSelectionChanged(ids: String?) {
            prevGroupFilterGroupIds = ""
            prevVehicleFilterVehicleIds = ""
            groupFilterAdapter.clearItems()
            objectFilterAdapter.clearItems()
        }
    }

    /** A new choice of groups makes the object list below it stale. */
    inner class GroupSelectionListener : FilterListAdapter.SelectionListener {
        /**
         * Loaded objects are cleared here, but the object count label keeps its last value.
         */
        override fun onSelectionChanged(ids: String?) {
            prevVehicleFilterVehicleIds = ""
            objectFilterAdapter.clearItems()
        }
    }

    /** Nothing depends on the chosen objects. */
    inner class ObjectSelectionListener : FilterListAdapter.SelectionListener

    /** Nothing depends on what the report is based on. */
    inner class BasedOnSelectionListener : FilterListAdapter.SelectionListener
}

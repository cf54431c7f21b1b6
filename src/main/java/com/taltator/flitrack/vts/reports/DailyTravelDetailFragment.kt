/*
 * Shows a daily travel report for one vehicle over a chosen date range. On view creation it sets
 * the range to today, from midnight to 23:59. It then builds the date picker, the vehicle picker
 * dialog and the report list, and loads the vehicle list; that load opens the picker when it
 * arrives. Picking a vehicle stores its id and fetches rows with filter "Open", while a confirmed
 * date range fetches again with "Filter". Tapping a row opens StoppageMap at that row's position.
 */
package com.taltator.flitrack.vts.reports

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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.DailyTravelAdapter
import com.taltator.flitrack.vts.adapters.ObjectFilterAdapter
import com.taltator.flitrack.vts.extra.Utilty
import com.taltator.flitrack.vts.main.StoppageMap
import com.taltator.flitrack.vts.models.DailyTravelItem
import com.taltator.flitrack.vts.models.VehicleItem
import com.taltator.flitrack.vts.network.ApiListResponse
import com.taltator.flitrack.vts.widgets.BaseFragment
import com.taltator.flitrack.vts.widgets.DateTimePickerDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DailyTravelDetailFragment : BaseFragment(), DateTimePickerDialog.DateRangeListener {
    /**
     * Both calendars are created once in onViewCreated and later changed in place by
     * onDateRangeSet, so each fetch, subtitle and picker reopening reads the same objects.
     */
    private lateinit var calendarFrom: Calendar
    private lateinit var calendarTo: Calendar
    private lateinit var dateFormat: SimpleDateFormat
    /**
     * Zero means no vehicle has been picked yet; the calendar menu item checks for a value above
     * zero before opening the picker.
     */
    private var vehicleId: Int = 0
    private lateinit var dateTimePicker: DateTimePickerDialog
    private lateinit var travelAdapter: DailyTravelAdapter
    private lateinit var objectAdapter: ObjectFilterAdapter
    /**
     * Full, unfiltered result of the last getVehicleList call. The search box restores the adapter
     * from it when the text is emptied.
     */
    private var vehicleList: ArrayList<VehicleItem> = arrayListOf()
    private lateinit var filterDialog: AlertDialog
    private lateinit var dialogView: View
    /**
     * Holds the watcher added by the last showVehicleSelectionDialog call so the next call can
     * remove it before adding a new one.
     */
    private var vehicleSearch: TextWatcher? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.daily_travel_detail, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_vehicle_selection_and_calendar, menu)
        val menuItem = menu.findItem(R.id.menu_vehicle_selection)
        menuItem.isVisible = true
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_vehicle_selection -> {
                showVehicleSelectionDialog()
            }
            R.id.menu_calendar -> {
                // Without a vehicle there is nothing to fetch for a new range, so only a prompt is
                // shown.
                if (vehicleId > 0) {
                    // Passes the current calendars again so the picker opens on the last applied
                    // range rather than its own earlier state.
                    dateTimePicker.setDateRange(calendarFrom, calendarTo)
                    dateTimePicker.showDialog()
                } else {
                    showMessage( getString(R.string.please_select_vehicle_first))
                }
            }

        }
        // Both handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Clearing is ignored, so the last range stays in effect.
     */
    override fun onDateRangeCleared() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        setToolbarTitle(mContext.getString(R.string.daily_travel_summary))
        calendarFrom = Utilty.getUserCalendar(mContext)
        // The range starts at 00:00:00 today. For example, a user calendar on 5 March gives 05-03
        // 00:00:00 as the start.
        calendarFrom[Calendar.HOUR_OF_DAY] = 0
        calendarFrom[Calendar.MINUTE] = 0
        calendarFrom[Calendar.SECOND] = 0
        calendarTo = Utilty.getUserCalendar(mContext)
        // The end is 23:59 with seconds at 0, so the same example ends at 05-03 23:59:00.
        calendarTo[Calendar.HOUR_OF_DAY] = 23
        calendarTo[Calendar.MINUTE] = 59
        calendarTo[Calendar.SECOND] = 0
        // This format builds the from and to strings sent to the server, not the dates shown on
        // screen.
        dateFormat = Utilty.getUserDateFormat(mContext, "dd-MM-yyyy HH:mm:ss")
        val  showDateFormat = Utilty.getUserDateFormat(mContext, helper.dateFormat +" \n "+helper.userTimeFormat )
        dateTimePicker = DateTimePickerDialog(mContext, true)
        dateTimePicker.setDisplayTime(false)
        dateTimePicker.setDisplayHours(false)
        dateTimePicker.setDisplayMinutes(false)
        dateTimePicker.setDisplayAmPm(false)
        dateTimePicker.setDateRange(calendarFrom, calendarTo)
        // This fragment receives the picker's set, clear and cancel callbacks.
        dateTimePicker.setDateRangeListener(this, 7)
        objectAdapter = ObjectFilterAdapter(false)
        objectAdapter.setTextMapper( VehicleNameProvider())
        // This runs only when a vehicle is tapped, after filterDialog below has been assigned. It
        // keeps the current date range in the subtitle and always fetches with "Open".
        objectAdapter.setOnItemSelected(){ vehicle->
            setToolbarTitle(vehicle.vehicleName)
            setToolbarSubTitle(Utilty.getDisplayDateRange(mContext, calendarFrom, calendarTo))
            vehicleId = vehicle.vehicelId
            fetchDailyTravel("Open")
            filterDialog.dismiss()
        }
        filterDialog = AlertDialog.Builder(mContext, R.style.AlerDialogTheme).create()
        dialogView = View.inflate(mContext, R.layout.lay_dialog, null)
        filterDialog.setView(dialogView)
        // The shared dialog layout holds more than one section; only the vehicle selection section
        // is shown here.
        dialogView.findViewById<View>(R.id.layLiveTrackingFilter).visibility = View.GONE
        dialogView.findViewById<View>(R.id.layVehicleSelection).visibility = View.VISIBLE
        travelAdapter = DailyTravelAdapter(mContext)
        requireView().findViewById<RecyclerView>(R.id.rvDailyTravel).layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.rvDailyTravel).adapter = travelAdapter
        // The row's LatLng is split into two double extras, beside its vehicle number and
        // location.
        travelAdapter.setOnItemClickListener { pos: Int, dailyTravelItem: DailyTravelItem ->
            val mapIntent = Intent(mContext, StoppageMap::class.java)
            mapIntent.putExtra("isFromDailyTravel", true)
            mapIntent.putExtra("vehicleNo",dailyTravelItem.vehicleNumber)
            mapIntent.putExtra("location", dailyTravelItem.location)
            mapIntent.putExtra("latitude",dailyTravelItem.latlng.latitude)
            mapIntent.putExtra("longitude",dailyTravelItem.latlng.longitude)
            startActivity(mapIntent)

        }
        // With no connection the vehicle list is never loaded, so the picker does not open by
        // itself and vehicleId stays 0.
        if(isInternetAvailable()) loadVehicleList()
        else showNoInternetDialog()
    }

    private fun fetchDailyTravel(filter: String) {
        // Old rows are cleared first so they never appear under a new vehicle or range while the
        // request is pending.
        travelAdapter.clear()
        val fromDateTime = dateFormat.format(calendarFrom.time)
        val toDateTime = dateFormat.format(calendarTo.time)
        requireView().findViewById<ProgressBar>( R.id.pb_report_detail).visibility= View.VISIBLE
       // The fixed strings and numbers are passed through as they are. Only the vehicle, the
       // formatted range and the filter change between calls.
       apiService.getDailyTravelDetail("getDailyTravelDetail", helper.userId , vehicleId,  fromDateTime, toDateTime,  filter,  "1378", "Overview",  0, helper.subAction).enqueue(object : Callback<ApiListResponse?> {
            override fun onFailure(call: Call<ApiListResponse?>?, t: Throwable?) {
                // The screen may have been left meanwhile; then there is nothing to show it on.
                view ?: return
                requireView().findViewById<ProgressBar>( R.id.pb_report_detail).visibility= View.INVISIBLE
                showMessage( getString(R.string.oops_something_wrong_server))
            }

            override fun onResponse(call: Call<ApiListResponse?>?, response: Response<ApiListResponse?>?) {
                // The fragment may no longer have a view when the reply arrives, and requireView
                // would then throw.
                view ?: return
                try {
                    requireView().findViewById<ProgressBar>( R.id.pb_report_detail).visibility= View.INVISIBLE
                    // A null body or a status other than "SUCCESS" shows the server error. A
                    // successful reply with no rows shows tvNoData instead.
                    response?.body()?.let {
                        if (it.status == "SUCCESS") {
                            val listData: ArrayList<DailyTravelItem> = arrayListOf()
                            val reportsCount = response.body()!!.data.size
                            if (reportsCount > 0) {
                                requireView().findViewById<TextView>( R.id.tvNoData).visibility= View.GONE
                                // Each row is read by fixed keys. A missing or null field throws,
                                // the catch below shows "error", and none of the batch is added,
                                // because addAll runs only after the loop.
                                for (i in 0 until reportsCount) {
                                    val apiListItem = response.body()!!.data[i]
                                    // This local shadows the field of the same name; the selected
                                    // vehicleId field is not changed here.
                                    val vehicleId = apiListItem.get("VEHICLE_ID").asInt
                                    val company = apiListItem.get("COMPANY").asString
                                    val vehicleType = apiListItem.get("VEHICLETYPE").asString
                                    val vehicleNo = apiListItem.get("VEHICLE_NUMBER").asString
                                    val ignition = apiListItem.get("IGNITION").asString
                                    val dateTime = apiListItem.get("DATETIME").asString
                                    val distance = apiListItem.get("DISTANCE").asString
                                    val avgSpeed = apiListItem.get("AVGSPEED").asString
                                    val location = apiListItem.get("LOCATION").asString
                                    val lat = apiListItem.get("LAT").asDouble
                                    val lng = apiListItem.get("LON").asDouble
                                    val latlng = LatLng(lat, lng)
                                    listData.add(DailyTravelItem(vehicleId, vehicleType, vehicleNo, dateTime, distance, avgSpeed, ignition, location, latlng, company))
                                }
                                travelAdapter.addAll(listData)

                            } else {
                                requireView().findViewById<TextView>( R.id.tvNoData).visibility= View.VISIBLE
                            }
                        } else  showMessage( getString(R.string.oops_something_wrong_server))
                    }?:showMessage( getString(R.string.oops_something_wrong_server))
                } catch (e: Exception) {
                    // Parsing errors end here, and the progress bar was already hidden before
                    // parsing began.
                    showMessage( "error")
                    e.printStackTrace()
                }
            }
        })
    }
    /**
     * Resets the dialog's search box, empties both the adapter and vehicleList, and shows the
     * dialog's progress bar before requesting the vehicles.
     */
    private fun loadVehicleList() {
        Utilty.hideKeyboard(mContext, dialogView.findViewById(R.id.edVehicle))
        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).setText("")
        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).clearFocus()
        dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        objectAdapter.clear()
        vehicleList.clear()
        dialogView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        try {
            // The keys read in the reply below differ from those of the travel rows, for example
            // VEHICLEID rather than VEHICLE_ID.
            apiService.getVehicleList("getVehicleList", helper.userId,  "Open",  "1279", "Overview", 0, helper.subAction).enqueue(object : Callback<ApiListResponse?> {
                override fun onFailure(call: Call<ApiListResponse?>?, t: Throwable?) {
                    dialogView.findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
                    showMessage( mContext.getString(R.string.oops_something_wrong_server))

                }
                override fun onResponse(call: Call<ApiListResponse?>?, response: Response<ApiListResponse?>?) {
                    try {
                        // Hides the report progress bar as well, in case it was still showing.
                        requireView().findViewById<ProgressBar>( R.id.pb_report_detail).visibility= View.GONE
                        // Clears subAction after the first vehicle list reply, so fetchDailyTravel
                        // then sends an empty subAction.
                        helper.subAction =""
                        dialogView.findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
                        response?.body()?.let {
                            if (it.status == "SUCCESS") {
                                val lDataCount = response.body()!!.data.size
                                if (lDataCount > 0) {
                                    dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
                                    for (i in 0 until lDataCount) {
                                        val apiItem = response.body()!!.data[i]
                                        val vId = apiItem.get("VEHICLEID").asInt
                                        val vNo = apiItem.get("VEHICLENO").asString
                                        val vehicleItems = VehicleItem()
                                        vehicleItems.setVehicelId(vId)
                                        vehicleItems.setVehicleName(vNo)
                                        vehicleList.add(vehicleItems)
                                    }
                                } else {
                                    dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                                }
                                // The picker opens even when no vehicles came back, and then shows
                                // only tvNoData.
                                showVehicleSelectionDialog()
                            } else { showMessage(mContext.getString(R.string.oops_something_wrong_server)) }
                        } ?: showMessage(mContext.getString(R.string.oops_something_wrong_server))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun showVehicleSelectionDialog() {
        // The adapter is attached again on every opening; the dialog view is built once and
        // reused.
        dialogView.findViewById<RecyclerView>(R.id.rvObject).adapter = objectAdapter
        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).setText("")
        // The dialog opens again from the menu; the search keeps one listener.
        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).removeTextChangedListener(vehicleSearch)
        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The text is lowercased with a fixed locale before filtering, so the same typed
                // text gives the same query on every device.
                val searchText: String = dialogView.findViewById<TextInputEditText>(R.id.edVehicle).text .toString().lowercase(Locale.ENGLISH)
                // While vehicleList is empty, typing changes nothing.
                if (vehicleList.size > 0) {
                    if (!searchText.equals("", ignoreCase = true)) {
                        // The callback gets the number of matches. With 0 matches the list is
                        // hidden and tvNoData is shown; otherwise the list is shown.
                        objectAdapter.filter.filter(searchText) { resultCount ->
                            dialogView. findViewById<RecyclerView>( R.id.rvObject).visibility = View.VISIBLE
                            dialogView. findViewById<AppCompatTextView>( R.id.tvNoData).visibility = View.GONE
                            if (resultCount == 0) {
                                dialogView. findViewById<RecyclerView>(R.id.rvObject).visibility = View.GONE
                                dialogView. findViewById<AppCompatTextView>( R.id.tvNoData).visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // Clearing the text restores the full vehicleList instead of running the
                        // filter with an empty query.
                        objectAdapter.addAll(vehicleList)
                        dialogView. findViewById<RecyclerView>( R.id.rvObject).visibility = View.VISIBLE
                        dialogView. findViewById<AppCompatTextView>( R.id.tvNoData).visibility = View.GONE
                    }
                }
            }
            override fun afterTextChanged(editable: Editable) {}
        }.also { vehicleSearch = it })
        objectAdapter.addAll(vehicleList)
        filterDialog.show()
    }
    /**
     * Reached only after a vehicle is picked, since the calendar menu item refuses otherwise. The
     * new range is copied into the existing calendars rather than keeping the picker's objects.
     */
    override fun onDateRangeSet(cal_from: Calendar, cal_to: Calendar) {
        dateTimePicker.dismissDialog()
        calendarFrom.timeInMillis= cal_from.timeInMillis
        calendarTo.timeInMillis= cal_to.timeInMillis
        setToolbarSubTitle(Utilty.getDisplayDateRange(mContext,calendarFrom ,calendarTo))
        // Uses "Filter", whereas a vehicle selection always fetches with "Open".
        fetchDailyTravel("Filter")
    }

    /**
     * Cancelling leaves both calendars and the shown rows as they were.
     */
    override fun onDateTimePickerCancel() {
        dateTimePicker.dismissDialog()
    }

}

/*
 * Shows a line chart of one vehicle's fuel readings over a date range and lets the user pick the
 * vehicle and the range. At start the view sets the range to today, builds the vehicle dialog and
 * chart, and requests the vehicle list; the vehicle dialog opens when that list arrives. Picking a
 * vehicle stores its id and speed unit and fetches chart data, and a new date range from the
 * picker fetches again for the same vehicle. Each fetch resets the tooltip panels, then either
 * draws the points or shows the no-data text. Tapping a point fills the panels from the
 * FuelGraphData kept inside that chart entry.
 */
package com.taltator.flitrack.vts.reports

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.ObjectFilterAdapter
import com.taltator.flitrack.vts.extra.Utilty
import com.taltator.flitrack.vts.models.FuelGraphData
import com.taltator.flitrack.vts.models.VehicleItem
import com.taltator.flitrack.vts.network.ApiListResponse
import com.taltator.flitrack.vts.network.ApiResponse
import com.taltator.flitrack.vts.widgets.BaseFragment
import com.taltator.flitrack.vts.widgets.BaseListAdapter
import com.taltator.flitrack.vts.widgets.DateTimePickerDialog
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_fuel_graph.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Chart fetches read vehicleId, fromCalendar and toCalendar, so a vehicle must be chosen first;
 * the calendar menu checks this through vehicleId, which stays 0 until a pick.
 */
class FuelGraphFragment : BaseFragment(), DateTimePickerDialog.DateRangeListener
{
    private var vehicleId : Int = 0
    private lateinit var fromCalendar : Calendar
    private lateinit var toCalendar : Calendar
    // Kept from onSubscribe so onDestroyView can dispose of the latest chart request.
    private var chartRequest : Disposable? = null
    private lateinit var datePicker : DateTimePickerDialog
    private lateinit var dateFormat : SimpleDateFormat
    private lateinit var xTimeFormat : SimpleDateFormat
    private lateinit var xDateFormat : SimpleDateFormat
    private lateinit var vehicleAdapter : ObjectFilterAdapter
    // Used whole for speed and cut at the first "/" for distance, so "km/h" gives "km"; a unit
    // with no "/" is used whole for both.
    private var speedUnit= "km/h"
    // Filled by loadVehicles from each row's SPEED_UNIT, keyed by vehicle id, and read when a
    // vehicle is picked.
    private val speedUnits = HashMap<Int, String>()

    // Full unfiltered vehicle list; the search box puts it back into the adapter when the text is
    // cleared.
    private val vehicleList = ArrayList<VehicleItem>()


    private lateinit var filterDialog : AlertDialog
    private lateinit var dialogView : View




    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_fuel_graph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        setTitle(getString(R.string.FUEL_GRAPH))
        initViews()
    }

    private fun initViews()
    {


        // The range starts as today from 00:00:00 to 23:59:00 in the calendar from
        // getUserCalendar; these objects are later handed to the date picker.
        toCalendar = Utilty.getUserCalendar(mContext)
        toCalendar.set(Calendar.HOUR_OF_DAY, 23)
        toCalendar.set(Calendar.MINUTE, 59)
        toCalendar.set(Calendar.SECOND, 0)



        fromCalendar = Utilty.getUserCalendar(mContext)
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0)
        fromCalendar.set(Calendar.MINUTE, 0)
        fromCalendar.set(Calendar.SECOND, 0)



        // Dates go to the chart request as day-only strings, so only the day part of both
        // calendars counts.
        dateFormat = Utilty.getUserDateFormat(mContext, "dd-MM-yyyy")
        val formatPattern = helper.getDateFormat() + " " + helper.userTimeFormat
        val sdf = Utilty.getUserDateFormat(mContext, formatPattern)


        filterDialog = AlertDialog.Builder(mContext, R.style.AlerDialogTheme).create()
        dialogView = View.inflate(mContext, R.layout.lay_dialog, null)
        filterDialog.setView(dialogView)

        // The shared dialog layout also holds a live-tracking filter; only its vehicle-selection
        // part is shown here.
        dialogView.findViewById<View>(R.id.layLiveTrackingFilter).visibility = View.GONE
        dialogView.findViewById<View>(R.id.layVehicleSelection).visibility = View.VISIBLE


        vehicleAdapter = ObjectFilterAdapter(false)
        vehicleAdapter.setTextMapper(VehicleNameMapper())
        // A pick sets title, date text, vehicle id and unit before fetching, because
        // fetchChartData and resetTooltips read vehicleId and speedUnit.
        vehicleAdapter.setOnItemClickListener { item ->

            setTitle(item.vehicleName)
            setDateText(Utilty.formatDateRange(mContext, fromCalendar, toCalendar))

            vehicleId = item.vehicelId
            // If the vehicle has no stored unit, the unit of the previous pick stays in use.
            speedUnit = speedUnits[vehicleId] ?: speedUnit


            // "Open" marks a fetch started by a vehicle pick; a new date range sends "Filter".
            fetchChartData("Open")


            filterDialog.dismiss()

        }

        if (isNetworkConnected) loadVehicles() else showNoInternet()

        // Axis labels use these fixed English formats: the first point and each day change show
        // the date, other points show the time.
        xDateFormat = SimpleDateFormat("dd-MM-yy", Locale.ENGLISH)
        xTimeFormat = SimpleDateFormat(helper.userTimeFormat, Locale.ENGLISH)


        chart.setOnChartValueSelectedListener(object : com.github.mikephil.charting.listener.OnChartValueSelectedListener
        {
            override fun onValueSelected(e: Entry, h: Highlight)
            {
                // The cast works because setChartData stores each FuelGraphData as the data of its
                // Entry.
                val fuelData = e.data as FuelGraphData
                tvFuel.text = fuelData.fuel
                tvFuelPercentage.text = "( " + fuelData.fuelPercentage + " %)"
                tvSelectedFuelData.text = fuelData.time

                // The level panel shows the reading's voltage, not the fuel amount.
                panelLevel.tvFuelTooltipValue.text = fuelData.voltage + " V"

                panelSpeed.tvFuelTooltipValue.text = fuelData.speed + " " + speedUnit

                panelDistance.tvFuelTooltipValue.text = fuelData.distance + " " + speedUnit.split("/")[0]


                // The ignition panel is hidden for readings with no ignition attached; if
                // attached, 0 shows off and any other value shows on.
                if (fuelData.ignitionAttach)
                {
                    panelIgnition.visibility = View.VISIBLE
                    if (fuelData.ignition == 0) panelIgnition.tvFuelTooltipValue.text = getString(R.string.off) else panelIgnition.tvFuelTooltipValue.text = getString(R.string.on)
                } else
                {
                    panelIgnition.visibility = View.GONE
                }

            }

            override fun onNothingSelected()
            {

            }
        })




        // Points use FuelMarkerView, whose offset centres the marker on them.
        val mv = FuelMarkerView(mContext, R.layout.custom_marker_view)

        mv.setChartView(chart)

        chart.marker = mv


        chart.legend.isEnabled = false

        // An empty no-data text leaves the blank chart quiet; tvChartNoData shows the empty state.
        chart.setNoDataText("")


        datePicker = DateTimePickerDialog(mContext, true)
        datePicker.setShowTime(false)
        datePicker.setDisplayHours(false)
        datePicker.setDisplayMinutes(false)
        datePicker.setDisplayAmPm(false)
        // The picker opens on the current range; the calendar menu sets it again before each
        // display to reflect later picks.
        datePicker.setDateRange(fromCalendar, toCalendar)
        datePicker.setDateRangeListener(this@FuelGraphFragment, 7)


    }




    // Resets search box, list and adapter before the request, so a reload never adds to old rows.
    private fun loadVehicles()
    {
        Utilty.hideKeyboard(mContext, dialogView.findViewById<TextInputEditText>(R.id.edVehicle))
        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).setText("")
        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).clearFocus()

        dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE

        vehicleAdapter.clearItems()
        vehicleList.clear()
        dialogView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE


        try {
            // The call runs asynchronously; the outer try only catches errors while building or
            // queuing it, not those in the callbacks.
            apiService().getVehicleList("getVehicleList", helper.getUserId(), "FuelCalibration", "Open", "1453", "Overview", 0, helper.getSubAction()).enqueue(object : Callback<ApiListResponse> {


                override fun onResponse(call: Call<ApiListResponse>, response: Response<ApiListResponse>) {
                    try {
                        // The sub action is cleared on any HTTP response, before the body is read.
                        helper.setSubAction("")
                        dialogView.findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE

                        val json = response.body()
                        // A null body or a status other than SUCCESS falls through to the server
                        // error; an exception while parsing rows is only printed, and the dialog
                        // does not open.
                        if (json != null && json.status == "SUCCESS") {
                            if (json.data.size > 0) {
                                dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
                                for (i in json.data.indices) {
                                    val data = json.data[i]
                                    // Each row must have VEHICLEID, VEHICLENO and SPEED_UNIT; a
                                    // missing key throws and ends parsing, keeping the rows
                                    // already added.
                                    val vId = data["VEHICLEID"].asInt
                                    val vName = data["VEHICLENO"].asString
                                    speedUnits[vId] = data["SPEED_UNIT"].asString
                                    val item = VehicleItem()
                                    item.vehicelId = vId
                                    item.vehicleName = vName
                                    vehicleList.add(item)
                                }
                            } else {
                                dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                            }

                            // The dialog opens even with no vehicles, showing the no-data text
                            // instead of a list.
                            showVehicleFilter()
                            return
                        }
                        showError(getString(R.string.oops_something_wrong_server))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }


                override fun onFailure(call: Call<ApiListResponse>, t: Throwable) {
                    dialogView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    showError(getString(R.string.oops_something_wrong_server))
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showVehicleFilter()
    {

        // Reached both after a load and from the menu; from the menu it shows whatever vehicleList
        // holds at that moment.
        dialogView.findViewById<RecyclerView>(R.id.rvObject).adapter = vehicleAdapter


        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).setText("")

        // Each call adds another watcher to the same field, so all of them run on each change.
        dialogView.findViewById<TextInputEditText>(R.id.edVehicle).addTextChangedListener(object : TextWatcher
        {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val enterText = dialogView.findViewById<TextInputEditText>(R.id.edVehicle).text.toString().toLowerCase(Locale.ENGLISH)
                if (vehicleList.size > 0)
                    // Non-empty text filters through the adapter, and a count of 0 swaps the list
                    // for the no-data text; empty text puts the full list back.
                    if (!enterText.equals("", ignoreCase = true)) {
                        vehicleAdapter.getFilter().filter(enterText, object : Filter.FilterListener {
                            override fun onFilterComplete(count: Int) {
                                dialogView.findViewById<RecyclerView>(R.id.rvObject).visibility = View.VISIBLE
                                dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
                                if (count == 0) {
                                    dialogView.findViewById<RecyclerView>(R.id.rvObject).visibility = View.GONE
                                    dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
                                }
                            }
                        })
                    } else {
                        vehicleAdapter.setItems(vehicleList)
                        dialogView.findViewById<RecyclerView>(R.id.rvObject).visibility = View.VISIBLE
                        dialogView.findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
                    }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Items are reset to the full list before showing, so the dialog opens unfiltered.
        vehicleAdapter.setItems(vehicleList)
        filterDialog.show()
    }


    private fun resetTooltips() {
        // These placeholders stay until a point is tapped on the new chart.
        tvFuel.text = "0.0"
        tvFuelPercentage.text = "( 0.0% )"
        tvSelectedFuelData.text = "--"

        panelLevel.tvFuelTooltipValue.text = "0.0 V"

        // Units follow speedUnit, the unit of the picked vehicle.
        panelSpeed.tvFuelTooltipValue.text = "0 " + speedUnit

        panelDistance.tvFuelTooltipValue.text = "0.0 " + speedUnit.split("/")[0]

        panelIgnition.tvFuelTooltipValue.text = "NA"
    }


    private fun fetchChartData(from: String) {
        if (isNetworkConnected) {
            setLoading(true)

            // Both dates use the day-only format, so today's default range sends the same day as
            // from and to.
            val fromDate = dateFormat.format(fromCalendar.time)
            val toDate = dateFormat.format(toCalendar.time)

            resetTooltips()
            // The request runs on the io scheduler and reports on the main thread, so the
            // callbacks can touch views directly.
            apiService().getChartData("getChartData", vehicleId, helper.getUserId(), fromDate, toDate, from, "0", "Overview", 0, helper.getSubAction()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ApiResponse<ArrayList<FuelGraphData>>> {
                override fun onSubscribe(d: Disposable) {
                    chartRequest = d
                }

                override fun onNext(response: ApiResponse<ArrayList<FuelGraphData>>) {
                    // The chart is shown first and hidden again below when the reply is a failure
                    // or has no points.
                    setLoading(false)
                    chart.visibility = View.VISIBLE
                    tvChartNoData.visibility = View.GONE
                    if (response.isSuccess) {
                        if (response.data.size > 0) {
                            drawChart(response.data)
                        } else {
                            // An empty reply clears the old chart, so the previous vehicle's
                            // points do not stay on screen.
                            chart.fitScreen()
                            chart.removeAllViews()
                            chart.invalidate()
                            chart.clear()
                            chart.visibility = View.GONE
                            tvChartNoData.visibility = View.VISIBLE
                        }
                    } else {
                        chart.visibility = View.GONE
                        tvChartNoData.visibility = View.VISIBLE
                        hideProgress()
                    }
                }

                override fun onComplete() {


                }

                // Network or parsing errors only hide the chart and log; no message is shown to
                // the user.
                override fun onError(e: Throwable) {
                    setLoading(false)
                    chart.visibility = View.GONE
                    tvChartNoData.visibility = View.VISIBLE
                    Log.e("res", "" + e.toString())
                }
            })
        } else {
            showNoInternet()
        }
    }

    // Supplies the vehicle name as each vehicle's text in the adapter.
    class VehicleNameMapper : BaseListAdapter.TextMapper<VehicleItem> {
        override fun apply(item: VehicleItem): String {
            return item.vehicleName
        }

    }

    private fun drawChart(fuelArray: ArrayList<FuelGraphData>) {
        // Clears zoom and old data before redrawing; after clear() the chart holds no data, so
        // setChartData builds a fresh data set.
        chart.fitScreen()
        chart.removeAllViews()
        chart.invalidate()
        chart.clear()

        val labels = ArrayList<String>()


        // Labels match entries by index: entry x is its index, so label i belongs to point i.
        for (i in fuelArray.indices) {
            // Example: readings at 08:00 and 14:00 on one day, then 09:00 the next day, give the
            // first day's date, "14:00" in the user's time format, and the next day's date.
            labels.add(if (i == 0) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = fuelArray[i].timeMillis.toLong()
                xDateFormat.format(calendar.timeInMillis)
            } else {
                formatXLabel(fuelArray[i - 1].timeMillis, fuelArray[i].timeMillis)
            })
        }


        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Granularity 1 keeps labels on whole indices, where IndexAxisValueFormatter has a string.
        xAxis.setGranularity(1f)
        xAxis.valueFormatter = IndexAxisValueFormatter(labels)
        xAxis.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditText))
        xAxis.setTextSize(10.5f)

        val leftAxis = chart.getAxisLeft()
        leftAxis.removeAllLimitLines()
        leftAxis.valueFormatter = AxisFormatter
        leftAxis.setDrawZeroLine(true)
        // The top of the axis is the highest fuel reading; fuel values 12.5, 40 and 33 give a top
        // of 40.
        leftAxis.setAxisMaximum(findMaxFuel(fuelArray))
        leftAxis.setGranularity(1f)
        leftAxis.setTextColor(ContextCompat.getColor(mContext, R.color.colorEditText))

        leftAxis.setTextSize(10.5f)
        leftAxis.setGranularityEnabled(true)

        val rightAxis = chart.getAxisRight()
        rightAxis.isEnabled = false

        setChartData(fuelArray)

        chart.animateX(2500)
        chart.animateY(2500)
        // Zoom stops at three points in view.
        chart.setVisibleXRangeMinimum(3f)


        chart.description = null
    }

    private fun setChartData(arr: ArrayList<FuelGraphData>) {
        val entries = ArrayList<Entry>()
        for (i in arr.indices) {
            val dataItem = arr[i]
            // x is the index, so points are evenly spaced whatever the time gaps; the
            // FuelGraphData rides along for the tap listener and marker.
            entries.add(Entry(i.toFloat(), dataItem.fuel.toFloat(), dataItem))
        }

        // Reuses the first data set when the chart still holds data; after drawChart's clear() the
        // else branch runs.
        if (chart.data != null && (chart.data as LineData).getDataSetCount() > 0) {
            val dataSet = (chart.data as LineData).getDataSetByIndex(0) as LineDataSet
            dataSet.setValues(entries)

            (chart.data as LineData).notifyDataChanged()
            chart.notifyDataSetChanged()
        } else {
            // create a dataset
            val dataSet = LineDataSet(entries, "")
            dataSet.setDrawValues(false)
            dataSet.setDrawIcons(false)
            dataSet.setHighlightLineWidth(1f)
            dataSet.enableDashedHighlightLine(10f, 10f, 0f)
            dataSet.setHighLightColor(Color.parseColor("#E8AD0E"))
            dataSet.setCircleColor(Color.parseColor("#4986F7"))
            dataSet.setColor(Color.parseColor("#994986F7"))
            dataSet.setLineWidth(1f)
            dataSet.setCircleRadius(3f)
            dataSet.setDrawCircleHole(false)
            dataSet.setValueTextSize(9f)
            dataSet.setDrawFilled(true)
            // The drawable fill is used from API 18; older devices get a plain black fill.
            if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                dataSet.fillDrawable = ContextCompat.getDrawable(mContext, R.drawable.bg_fuel_graph)
            } else {
                dataSet.setFillColor(Color.BLACK)
            }



            val dataSets = ArrayList<ILineDataSet>()

            dataSets.add(dataSet) // add the data sets

            // create a data object with the data sets
            val data = LineData(dataSets)
            chart.data = data
        }
    }

    internal object AxisFormatter : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {

            // Truncates toward zero, so 12.9 prints as "12".
            return value.toInt().toString() + ""
        }
    }

    // Starts from the smallest positive float and keeps any larger reading; drawChart calls it
    // only with at least one point.
    private fun findMaxFuel(arr: ArrayList<FuelGraphData>): Float {
        var fuel = Float.MIN_VALUE
        for (i in arr.indices) {
            if (arr[i].fuel.toFloat() > fuel) {
                fuel = arr[i].fuel.toFloat()
            }
        }
        Log.e("MAX", "" + fuel.toString())
        return fuel
    }

    // Shows only the time while the day stays the same, otherwise the date
    private fun formatXLabel(first: String, second: String): String {
        // Both times are compared as day strings in the device's default time zone, since
        // Calendar.getInstance() is used.
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        val calendar1 = Calendar.getInstance()
        calendar1.timeInMillis = first.toLong()
        val calendar2 = Calendar.getInstance()
        calendar2.timeInMillis = second.toLong()
        return if (sdf.format(calendar1.time) == sdf.format(calendar2.time)) {
            xTimeFormat.format(calendar2.time)
        } else {
            xDateFormat.format(calendar2.time)
        }

    }

    private class FuelMarkerView
    (context: Context?, layoutResource: Int) : MarkerView(context, layoutResource) {


        override fun getOffset(): MPPointF {
            // With a 200 by 80 marker the offset is (-100, -40), centring it across the point and
            // raising it by half its height.
            return MPPointF(-(width / 2).toFloat(), (-height).toFloat() / 2)
        }
    }

    override fun onDateRangeSelected(calFrom: Calendar, calTo: Calendar) {
        datePicker.dismiss()
        // Copying millis keeps the same Calendar objects and their zone, the ones given to the
        // picker and read by fetchChartData.
        fromCalendar.timeInMillis = calFrom.timeInMillis
        toCalendar.timeInMillis = calTo.timeInMillis
        setDateText(Utilty.formatDateRange(mContext, fromCalendar, toCalendar))
        // Refetches for the chosen vehicle; the menu lets the picker open only once a vehicle is
        // picked.
        fetchChartData("Filter")


    }

    override fun onPickerCancel() {
        datePicker.dismiss()

    }

    override fun onPickerDismissed() {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        inflater.inflate(R.menu.menu_vehicle_selection_and_calendar, menu)
        val item= menu.findItem(R.id.menu_vehicle_selection)
        // The layout also holds menu_calendar, used below for the date range.
        item.isVisible=true
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId) {
            R.id.menu_vehicle_selection -> {

                showVehicleFilter()
            }
            R.id.menu_calendar ->
            {

                // vehicleId above 0 means a vehicle was picked; the initial 0 shows an error
                // instead.
                if (vehicleId > 0)
                {
                    datePicker.setDateRange(fromCalendar, toCalendar)

                    datePicker.display()
                }else
                {
                    showError(getString(R.string.please_select_vehicle_first))
                }

            }
        }
        // Both menu items fall through to the base handler, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // A chart request still in flight would touch the chart of the destroyed view.
        chartRequest?.dispose()
    }
}

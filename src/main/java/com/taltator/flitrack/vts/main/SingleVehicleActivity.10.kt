package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltator.flitrack.vts.R
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.TemperatureItems
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import io.reactivex.disposables.Disposable
import org.osmdroid.views.overlay.Marker
import java.util.ArrayList

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    /* ---------------- COMMON STATE ---------------- */
    private var selectedIndex = 0
    private var currentPosition2 = 0
    private var isActive = false
    private var locateMeActive = false
    private var statusText: String? = null
    private var detailText: String? = null
    private var extraText: String? = null
    private var speedUnit = "Km/h"

    /* ---------------- FLAGS ---------------- */
    private var isFirstLoad = true

    /* ---------------- UI / DIALOGS ---------------- */
    private var animation: Animation? = null
    private var appDialog: i_2? = null
    private var alertDialog: AlertDialog? = null

    /* ---------------- REFRESH ---------------- */
    private var disposable: Disposable? = null

    /* ---------------- TEMPERATURE ---------------- */
    private lateinit var temperatureAdapter: TemperatureAdapter

    /* ---------------- DRIVER ---------------- */
    private var driverName: String? = null
    /**
     * "NONUMBER" stands for no number until driver info provides one.
     */
    private var driverNumber1 = "NONUMBER"
    private var driverNumber2 = "NONUMBER"
    private var defaultText = "0"

    /* ---------------- MAP LINKS ---------------- */
    private var directionsUrl = ""
    private var filterQuery = ""

    fun updateCurrentPosition(position: Int) {
        currentPosition2 = position
    }

    fun setLocateMeActive(active: Boolean) {
        locateMeActive = active
    }

    override fun setupViews2() {
        isActive = true
        loadGeofences()

        runWhenMapReady {

            refreshState(this, false)
            if ("com.example.brandapp".contains("sigvts")) {
                if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.GONE
                }
            }
            // The camera moves and sharing is enabled only when both a tooltip and a position are
            // available.
            if(getTooltipItem(this) != null && getCurrentLatLng(this) !=null) {
                updateMapCamera()
                setSharing(this,true)
            }
        }


        // This code runs right away, possibly before the map-ready block above.
        locateMeActive = false
        setMapLoading(false)

        checkLocationPermission()

        findViewById<AppCompatImageButton>(R.id.btnLocateMe).setOnClickListener {
            setLocateMeActive(true)

            // The loading state stays on while the device location is refreshed.
            setMapLoading(true)

            runLocationRefresh(this)
        }

        findViewById<AppCompatImageButton>(R.id.btnLocateVehicle).setOnClickListener {
            setLocateMeActive(false)
            setMapLoading(false )
            // This assumes a destination position is already known. A null one throws here.
            moveCameraTo(getDestinationLatLng(this)!!)
        }
        setMapClickListener(MapClickListener(this))


        // A tap on the map turns sharing off and refreshes the state.
        setOnMapTapListener {
            setSharing(this,false)
            refreshState(this,false)

            // The cast to an osmdroid Marker holds only for the OSM provider, so other providers
            // skip it.
            if(VTSApplication.settings.mapProvider == MapProvider.MAP_PROVIDER_OSM) {
                val marker = (getMarker(this) as Marker)

                if (marker.isInfoWindowShown) {
                    marker.closeInfoWindow()
                }
            }
        }

        loadMapTypes()
    }

    fun disposeSubscription() {
        // This does nothing when no subscription has been stored.
        disposable?.dispose()
    }

    fun updateTooltip(tooltipItem: TooltipItem) {

        // Any exception stops the remaining panel updates for this item and is only printed.
        try {

            // The temperature panel depends on feature "1611" and on non-null data. An empty list
            // leaves both the panel and the adapter as they were.
            if (ExtraKeys.featureIds.contains("1611") &&
                tooltipItem.temperaturE_DATA != null
            ) {

                val temperatureData = ArrayList<TemperatureItems>()

                if (tooltipItem.temperaturE_DATA.size > 0) {
                    findViewById<ConstraintLayout>(R.id.lay_temperature).visibility = View.VISIBLE

                    for (i in tooltipItem.temperaturE_DATA.indices) {

                        val temVal =
                            tooltipItem.temperaturE_DATA[i].TEMPERATURE
                        val tempPort =
                            tooltipItem.temperaturE_DATA[i].TEMPERATURE_PORT
                        val unit =
                            tooltipItem.temperaturE_DATA[i].UNIT
                        val battery =
                            tooltipItem.temperaturE_DATA[i].battery
                        val batteryport =
                            tooltipItem.temperaturE_DATA[i].batteryPort

                        temperatureData.add(
                            TemperatureItems(
                                temVal,
                                tempPort,
                                unit,
                                battery,
                                batteryport
                            ))
                    }
                    temperatureAdapter.updateItems(temperatureData)
                }

            } else {
                findViewById<ConstraintLayout>(R.id.lay_temperature).visibility = View.GONE
            }

            findViewById<ConstraintLayout>(R.id.panelSpeed).visibility = if(tooltipItem.isSpeed()) View.VISIBLE else View.GONE

            // getAllPortCheck returns the visibility constant itself.
            findViewById<LinearLayout>(R.id.panel_ports).visibility = tooltipItem.getAllPortCheck()

            // For the partner package these panels are not touched and keep their layout
            // visibility.
            if(packageName != "com.example.partnerapp") {
                findViewById<ConstraintLayout>(R.id.panelFuel).visibility = if(tooltipItem.FUELPORT != null) View.VISIBLE else View.GONE
            }
            // "--" in any letter case is the placeholder for no location.
            findViewById<ConstraintLayout>(R.id.panelLocation).visibility = if(tooltipItem.LOCATION.equals("--",true)) View.GONE else View.VISIBLE

            findViewById<ConstraintLayout>(R.id.panelDuration).visibility = if(tooltipItem.TRAVELDURATION != null) View.VISIBLE else View.GONE

            if(packageName != "com.example.partnerapp") {
                findViewById<ConstraintLayout>(R.id.panelLastKm).visibility = if(tooltipItem.LASTRUNNINGDISTANCE != null) View.VISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.panelLastDuration).visibility = if(tooltipItem.LASTRUNNINGDURATION != null) View.VISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.panelLastParking).visibility = if(tooltipItem.LASTPARKDURATION != null) View.VISIBLE else View.GONE
            }
            if (tooltipItem.driveR_INFO != null) {
                if (tooltipItem.driveR_INFO?.size!! > 0) {

                    // If an entry throws, the driver fields keep the values from the entries
                    // already read.
                    try {
                        // The last driver in the list wins
                        for (i in tooltipItem.driveR_INFO?.indices!!) {

                            driverName = tooltipItem.driveR_INFO!![i].driveR_NAME
                            driverNumber1 = tooltipItem.driveR_INFO!![i].driveR_NO
                            driverNumber2 = tooltipItem.driveR_INFO!![i].driveR_NO2
                            defaultText = tooltipItem.driveR_INFO!![i].driverimg

                        }
                    }catch (ex:Exception){
                        ex.printStackTrace()
                    }

                } else {
                    // Marks missing driver info. The numbers and image text keep their previous
                    // values.
                    driverName = "NODATA"
                }
            } else {
                driverName = "NODATA"
            }

            setLastReceivedTime(tooltipItem.datA_RECEIVED_TIME)

            findViewById<RelativeLayout>(R.id.panel_alert).visibility = if(tooltipItem.ALERT != null) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.badge).visibility = if(tooltipItem.ALERT != null) View.VISIBLE else View.GONE

            findViewById<ConstraintLayout>(R.id.panelDistance).visibility = if(tooltipItem.TRAVELDISTANCE != null) View.VISIBLE else View.GONE

            if(packageName != "com.example.partnerapp") {
                findViewById<ConstraintLayout>(R.id.panelOdometer).visibility = if(tooltipItem.ODOMETER != null) View.VISIBLE else View.GONE
            }

            findViewById<ConstraintLayout>(R.id.panelParking).visibility = if(tooltipItem.STOPDURATION != null) View.VISIBLE else View.GONE

            updateSettingButton (tooltipItem)

            directionsUrl =
                "http://maps.google.com/maps?daddr=" + tooltipItem.lat + "," + tooltipItem.lon

            // q=loc: drops a pin at the coordinates instead of routing.
            filterQuery = "http://maps.google.com/maps?q=loc:" + tooltipItem.lat + "," + tooltipItem.lon

            val batteryPercentage = tooltipItem.internalbatterypercentage
            val batteryVoltage = tooltipItem.internalbatteryvoltage
            // For "85" the text is "85  %", with two spaces before the sign. A voltage of "12.4"
            // shows as "12.4 v".
            findViewById<TextView>(R.id.tv_percentage).text = "$batteryPercentage  %"
            findViewById<TextView>(R.id.tv_voltage).text = "$batteryVoltage v"
            findViewById<TextView>(R.id.tvExternalBatteryVoltage).text =
                tooltipItem.sensorData.externalPower

            findViewById<TextView>(R.id.tv_percentage_personal).text = "$batteryPercentage  %"
            findViewById<TextView>(R.id.tv_voltage_personal).text = "$batteryVoltage v"

            // This compares the stored package name ignoring case, unlike the exact packageName
            // checks above.
            if (!getAppPrefs().packageName.equals(
                    "com.example.partnerapp",
                    true
                )
            ) {
                findViewById<TextView>(R.id.tv_voltage).visibility =
                    if (batteryVoltage.equals(
                            "NA",
                            true
                        )
                    ) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_percentage).visibility =
                    if (batteryPercentage.equals(
                            "NA",
                            true
                        )
                    ) View.GONE else View.VISIBLE

                findViewById<TextView>(R.id.tv_voltage_personal).visibility =
                    if (batteryVoltage.equals(
                            "NA",
                            true
                        )
                    ) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_percentage_personal).visibility =
                    if (batteryPercentage.equals(
                            "NA",
                            true
                        )
                    ) View.GONE else View.VISIBLE
            }

            findViewById<TextView>(R.id.tv_percentage).visibility =
                if (getAppPrefs().isBatteryPercentage()) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.tv_voltage).visibility =
                if (getAppPrefs().isBatteryVoltage()) View.VISIBLE else View.GONE

            // Shown only when the value is non-empty and not exactly "NA". This check is
            // case-sensitive, unlike the battery checks.
            findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility =
                if (tooltipItem.sensorData.externalPower.length > 0 && tooltipItem.sensorData.externalPower != "NA")
                    View.VISIBLE
                else View.GONE

            findViewById<TextView>(R.id.tv_percentage_personal).visibility =
                if (getAppPrefs().isBatteryPercentage()) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.tv_voltage_personal).visibility =
                if (getAppPrefs().isBatteryVoltage()) View.VISIBLE else View.GONE

            // Reads the visibilities set just above, so it must stay after every battery
            // assignment. The personal views are not part of this check.
            val isBatteryHidden =
                findViewById<TextView>(R.id.tv_percentage).visibility == View.GONE &&
                findViewById<TextView>(R.id.tv_voltage).visibility == View.GONE &&
                findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility == View.GONE

            updateBatteryVisibility(isBatteryHidden)
            updateTooltip2(tooltipItem)

            // The sheet is opened only on the first successful update. Later refreshes leave it as
            // the user left it. An exception earlier in the method keeps the flag set.
            if (isFirstLoad) {
                toggleTooltipSheet(true)
                isFirstLoad = false
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}

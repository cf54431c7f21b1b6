package com.taltator.flitrack.vts.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.DateUtils2
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.base.BaseMapActivity
import com.taltator.flitrack.vts.widgets.base.WindowUtils
import java.util.Calendar
import java.util.Hashtable
import java.util.Locale

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {
    private var currentLatLng3: LatLng? = null
    private var shareLinkText: String? = null
    private var startLongitude = 0.0
    private var destinationLatLng: LatLng? = null
    private var isSharing = false
    private var pendingAction: String? = null
    private var pendingData: Any? = null
    private lateinit var animation: Animation
    private lateinit var blinkAnimation: Animation
    private var mapTypeIndex = 0
    private lateinit var filterDialog: AlertDialog
    private lateinit var filterDialogView: View
    private lateinit var mapSelectionAdapter: MapTypeAdapter
    private lateinit var vehicleId: String
    private var liveTrackingItem: LiveTrackingItem? = null
    private var batteryThreshold = 0
    private var emailShareEnabled = false
    private var autoPeek = true
    private var isFirstLoad = true
    private var currentStatus: String? = null
    private var description = ""
    private var collectDataEnabled = false
    private var driverName2: String? = null
    private var driverPhone: String? = null
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    private lateinit var routePoints: ArrayList<LatLng>
    private lateinit var shareLocationDialog: AppCompatDialog
    private lateinit var shareLocationView: View
    private lateinit var tooltipItems: ArrayList<TooltipItem>
    private var directionsUrl = ""
    private lateinit var imageHelper: ImageHelper
    private lateinit var temperatureAdapter: TemperatureAdapter
    private lateinit var settingDialog: AppCompatDialog
    private lateinit var disposables: m.a.n.a
    private lateinit var distances: Hashtable<Int, Float>
    private lateinit var lastLatLngTable: Hashtable<Int, LatLng>
    private lateinit var tripCalendar: Calendar

    private fun setupViews() {
        hideNavigationBar()

        if (intent != null) {
            // The activity must be started with an "openTooltipModel" extra of this type. The
            // non-null cast throws if that extra is missing or of another type.
            liveTrackingItem = intent.getSerializableExtra("openTooltipModel") as LiveTrackingItem
            // If vehicleId is null, this stores the text "null" rather than failing. The same
            // applies to updateTitle below.
            vehicleId = liveTrackingItem?.vehicleId.toString()
            title = liveTrackingItem?.vehicleNumber
            pendingAction = liveTrackingItem?.vehicleType
            collectDataEnabled = helper.isSmooth
            // The opened item must carry a position
            liveTrackingItem?.lat!!
            liveTrackingItem?.lon!!
            // The collect-data label is shown only when the smooth setting is on, autoPeek is set
            // and the vehicle type is "running" in any case.
            if (collectDataEnabled && autoPeek) {
                if (liveTrackingItem?.vehicleType?.lowercase(Locale.ENGLISH).equals("running", ignoreCase = true)) {
                    findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.VISIBLE
                }
            }
            updateTitle(liveTrackingItem?.vehicleNumber.toString())
        }

        imageHelper = ImageHelper(this)
        // These lateinit fields are created here. Any read before this line throws
        // UninitializedPropertyAccessException.
        lastLatLngTable = Hashtable()
        distances = Hashtable()
        tooltipItems = ArrayList()
        routePoints = ArrayList()
        WindowUtils.setFullScreenMode(this, true, false)
        setupTooltipSheet()
        showOverSpeedDialog()

        shareLocationDialog = AppCompatDialog(this, R.style.FullScreenDialogSideAnimation)
        shareLocationView = View.inflate(this, R.layout.dialog_share_location, null)
        shareLocationDialog.setContentView(shareLocationView)
        setupMap(true)

        filterDialog = AlertDialog.Builder(this, R.style.AlerDialogTheme).create()
        filterDialogView = View.inflate(this, R.layout.lay_dialog, null)
        filterDialog.setView(filterDialogView)
        // Back and outside taps do not dismiss this dialog, so it must be closed from code.
        filterDialog.setCancelable(false)
        mapSelectionAdapter = MapTypeAdapter()
        animation = AnimationUtils.loadAnimation(this, R.anim.slide_right)
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left)
        // Picking a type applies it to the map at once, by its typeId rather than its list
        // position.
        mapSelectionAdapter.setOnTypeSelectedListener { _, type ->
            setMapType(type.typeId)
        }
        if (helper.packageName.equals("com.example.appone", ignoreCase = true)) {
            findViewById<AppCompatImageView>(R.id.iv_add_trip).visibility = View.VISIBLE
        }
        temperatureAdapter = TemperatureAdapter(this)
        findViewById<RecyclerView>(R.id.rv_temperature).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_temperature).adapter = temperatureAdapter
        tripCalendar = DateUtils2.getUserCalendar(this)
        // All these views share this activity's onClick, which tells them apart by view.
        findViewById<RelativeLayout>(R.id.linear_ttSetting).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panelDriver).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.panelDriverDetail).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panel_share).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panel_play_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panel_alert).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.btn_google_map_route).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.btn_google_map).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.iv_add_trip).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_driver_no_1).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_driver_no_2).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_close_driver).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.panelStoppage).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.panelLocation).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_setting).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.btnMapType).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.btnMapNavigation).setOnClickListener(this)
        hideAlertPanel()
    }

    private fun setupTooltipSheet() {
        try {
            // BottomSheetBehavior.from throws if the view has no bottom-sheet behavior. The catch
            // below then only prints the error and leaves bottomSheetTooltip uninitialised.
            bottomSheetTooltip = BottomSheetBehavior.from<ViewGroup>(findViewById<ConstraintLayout>(R.id.sheet_tootltip))
            bottomSheetTooltip.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                @SuppressLint("SwitchIntDef")
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_DRAGGING -> {
                            if ("com.example.appthree".contains("appfour")) {
                                if (findViewById<RelativeLayout>(R.id.driver_data_panel)!!.visibility == View.VISIBLE) {
                                    getTooltipSheetBehavior(this@SingleVehicleActivity).state = BottomSheetBehavior.STATE_EXPANDED
                                }
                            }
                        }
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            if (packageName == "com.example.apptwo") {
                                findViewById<TextView>(R.id.ttLocation).isSingleLine = false
                                findViewById<TextView>(R.id.ttLocation).isSelected = false
                            }
                            getTooltipSheetBehavior(this@SingleVehicleActivity).state = BottomSheetBehavior.STATE_EXPANDED
                            // Padding and recentring need a known previous position. Without one,
                            // the expanded sheet changes nothing on the map.
                            if (getPreviousPosition(this@SingleVehicleActivity) != null) {
                                // The bottom padding is the sheet height minus its handle, so the
                                // map's centre sits above the sheet. For example, a 600 px sheet
                                // with a 40 px handle gives 560 px of padding.
                                setMapPadding(
                                    0,
                                    0,
                                    0,
                                    findViewById<ConstraintLayout>(R.id.sheet_tootltip).height - findViewById<View>(
                                        R.id.tooltipHandler
                                    ).height
                                )
                                // The camera is moved back only while isTracking() is false.
                                if (!isTracking()) {
                                    moveCamera(getPreviousPosition(this@SingleVehicleActivity)!!)
                                }
                            }
                        }
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            if ("com.example.appthree".equals("com.example.apptwo", ignoreCase = true)) {
                                findViewById<TextView>(R.id.ttLocation).isSingleLine = true
                                findViewById<TextView>(R.id.ttLocation).isSelected = true
                                bottomSheet.postDelayed({
                                    getTooltipSheetBehavior(this@SingleVehicleActivity).peekHeight =
                                        findViewById<ConstraintLayout>(R.id.panelLocation)!!.height + findViewById<View>(
                                            R.id.tooltipHandler
                                        ).height
                                }, 250)
                            }
                            if (getPreviousPosition(this@SingleVehicleActivity) != null) {
                                // When collapsed, the padding is just the location panel's height.
                                setMapPadding(0, 0, 0, findViewById<ConstraintLayout>(R.id.panelLocation)!!.height)
                                if (!isTracking()) {
                                    moveCamera(getPreviousPosition(this@SingleVehicleActivity)!!)
                                }
                            }
                        }
                        else -> return
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
            // A peek height of 0 hides the collapsed sheet completely.
            bottomSheetTooltip.peekHeight = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showMapTypeFilter() {
        // Full-screen mode is dropped while the map-type panel is open.
        WindowUtils.setFullScreenMode(this, false, true)
        findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvMapType).adapter = mapSelectionAdapter
        // setOnClickListener replaces any earlier listener, so opening the panel again does not
        // stack handlers.
        findViewById<AppCompatButton>(R.id.btnApplyMapType).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnCancelMapType).setOnClickListener(this)

        val types = mapSelectionAdapter.getTypes()
        findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.GONE
        // The saved map type is matched by typeId. If no entry matches, the adapter keeps whatever
        // selection it already had.
        if (types.size > 0) {
            for (i in 0 until types.size) {
                if (types[i].typeId == helper.mapTypePosition) {
                    mapSelectionAdapter.setSelectedPosition(i)
                    break
                }
            }
        } else {
            // An empty type list shows the no-data text instead of a list.
            findViewById<AppCompatTextView>(R.id.tvNoData).visibility = View.VISIBLE
        }
        // This does a full refresh, so the selected row is redrawn even when the selection did not
        // change.
        mapSelectionAdapter.notifyDataSetChanged()
    }
}

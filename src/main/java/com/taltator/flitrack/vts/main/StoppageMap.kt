/*
 * Shows one stop location on a map. onCreate reads the position, vehicle number and address from
 * the launching intent: plain extras when isFromDailyTravel is set, otherwise a serialized
 * StopReportDetailItem. setupMap overrides the base map activity's hook to place the stop marker,
 * move the camera there and re-apply the saved map type. mPosition must be assigned in onCreate
 * before setupMap reads it.
 */
package com.taltator.flitrack.vts.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.models.StopReportDetailItem
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity

class StoppageMap : BaseMapActivity() {
    private lateinit var mPosition: LatLng
    private lateinit var vehicleNo: String
    /**
     * Renders the drawable at its intrinsic size onto a new ARGB_8888 bitmap for use as a marker
     * icon, with bounds set to the whole canvas so it fills the bitmap.
     */
    private fun drawableToBitmap(id:Int): Bitmap {
        var drawable = ContextCompat.getDrawable(this, id)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable!!).mutate()
        }

        val bitmap = Bitmap.createBitmap(
            drawable!!.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    // Re-applies the stored map type if it is one of the configured types
    private fun applyMapType()
    {
        val gson = Gson()
        val mapType = gson.fromJson(helper.mapProvider, MapTypeBean::class.java)

        if (mapType != null && mapType.types.size > 0) {
            for (i in 0 until mapType.types.size) {
            if(mapType.types[i].typeId==helper.mapTypePosition)
                helper.setMapTypePosition(mapType.types[i].typeId)
        }

            // updateMapType runs only when the stored provider JSON parses to a bean with at least
            // one type.
            updateMapType()
        }
    }

    override fun getMapContainerId(): Int {
        return R.id.mapContainer
    }

    override fun getExtraLayoutId(): Int {
        return -1
    }

    override fun setupMap() {
        val layout = findViewById<ConstraintLayout>(R.id.layLocation)
        // Padding is applied after layout so the location panel's measured height is known, and
        // the bottom padding keeps map content clear of that panel.
        layout.post {
            setMapPadding(0, 0, 0, layout.height)
        }
        addMarker(mPosition,drawableToBitmap(  R.drawable.ic_stop_location ),.5f,.5f,0f)
        moveCamera(mPosition)
        applyMapType()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stooppage_map)
        initToolbar()
        enableHomeAsUp()
        initMapView()
        setupMapUi()
        val layout = findViewById<CardView>(R.id.cvAlertDetail)
        layout.visibility = View.GONE
        if (intent.getBooleanExtra("isFromDailyTravel", false)) {
            vehicleNo = intent.getStringExtra("vehicleNo")!!
            // Missing coordinate extras fall back to 0.0.
            mPosition = LatLng(intent.getDoubleExtra("latitude", 0.00), intent.getDoubleExtra("longitude", 0.00))
            val address = findViewById<AppCompatTextView>(R.id.tvAlertLocation)
            address.text = intent.getStringExtra("location")
        } else {
            // This cast throws if the extra is absent or holds another type.
            val stoppageDetailItem = intent.getSerializableExtra("stoppageDetailItem") as StopReportDetailItem
            mPosition = LatLng(stoppageDetailItem.lat.toDouble(), stoppageDetailItem.lon.toDouble())
            vehicleNo = intent.getStringExtra("vehicleNo")!!
            val address = findViewById<AppCompatTextView>(R.id.tvAlertLocation)
            address.text = stoppageDetailItem.location
        }
        setToolbarTitle(vehicleNo)
    }
}

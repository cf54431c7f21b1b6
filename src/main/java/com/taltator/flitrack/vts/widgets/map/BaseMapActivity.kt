package com.taltator.flitrack.vts.widgets.map

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.widgets.BaseActivity
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.modules.TileWriter
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import java.io.File

/**
 * The map screens: one map in the container the screen names, drawn by Google Maps or by
 * osmdroid (OpenStreetMap) as the settings choose, and the same drawing calls for both. Once the
 * map is ready the base calls the screen's hooks: setupMap, bindAlertDetails, setupViews2 and
 * onMapReady.
 */
abstract class BaseMapActivity : BaseActivity() {

    private var provider = MapProvider.MAP_PROVIDER_GOOGLE
    /** The osmdroid map, when the provider is OSM. */
    protected var osmMap: MapView? = null
    /** The Google map, once Google Maps has delivered it. */
    protected var googleMap: GoogleMap? = null

    protected abstract fun getMapContainerId(): Int

    /** Where the map's panels go; -1 for none. */
    protected open fun getMapDialogContainerId(): Int = -1

    /** A layout shown over the map; -1 for none. */
    protected open fun getExtraLayoutId(): Int = -1

    open fun setupMap() {}

    open fun bindAlertDetails() {}

    open fun setupViews2() {}

    open fun onMapReady() {}

    fun initMap() {
        initMapView()
        setupMapUi()
    }

    /** Puts the provider's map into the map container; the hooks run once it is ready. */
    fun initMapView() {
        provider = VTSApplication.getInstance().mapProvider
        val container = findViewById<ViewGroup>(getMapContainerId())
        if (getExtraLayoutId() != -1) layoutInflater.inflate(getExtraLayoutId(), container, true)
        if (provider == MapProvider.MAP_PROVIDER_OSM) {
            Configuration.getInstance().apply {
                load(applicationContext, getSharedPreferences("osmdroid", MODE_PRIVATE))
                userAgentValue = packageName
                osmdroidBasePath = File(cacheDir, "osmdroid")
                osmdroidTileCache = File(osmdroidBasePath, "tiles")
            }
            // TileWriter is a plain file cache; the default one needs SQLite
            val map = MapView(this, MapTileProviderBasic(applicationContext, tileSource(1), TileWriter()))
            map.setUseDataConnection(false)
            container.addView(map, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            osmMap = map
            // after the screen's onCreate, which the hooks rely on
            Handler(Looper.getMainLooper()).post { onProviderMapReady() }
        } else {
            val fragment = SupportMapFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(getMapContainerId(), fragment).commitNow()
            fragment.getMapAsync { map ->
                googleMap = map
                onProviderMapReady()
            }
        }
    }

    /** Gestures, zoom controls and the first zoom of the map. */
    fun setupMapUi() {
        osmMap?.apply {
            setMultiTouchControls(true)
            controller.setZoom(DEFAULT_ZOOM)
        }
    }

    private fun onProviderMapReady() {
        googleMap?.uiSettings?.apply {
            isZoomControlsEnabled = true
            isMapToolbarEnabled = false
        }
        setupMap()
        bindAlertDetails()
        setupViews2()
        onMapReady()
    }

    /** A tile source per map type; tiles come from the file cache only (this machine, no download). */
    private fun tileSource(typeId: Int) =
        XYTileSource(TILE_SOURCES.getOrElse(typeId - 1) { TILE_SOURCES[0] }, 0, 19, 256, ".png", arrayOf("http://127.0.0.1:9/"))

    fun addMarker(position: LatLng, icon: Bitmap, anchorU: Float, anchorV: Float, rotation: Float): Any? {
        osmMap?.let { map ->
            val marker = Marker(map)
            marker.position = GeoPoint(position.latitude, position.longitude)
            marker.icon = BitmapDrawable(resources, icon)
            marker.setAnchor(anchorU, anchorV)
            marker.rotation = rotation
            map.overlays.add(marker)
            map.invalidate()
            return marker
        }
        return googleMap?.addMarker(
            MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(icon))
                .anchor(anchorU, anchorV).rotation(rotation)
        )
    }

    fun moveCamera(position: LatLng) {
        osmMap?.controller?.setCenter(GeoPoint(position.latitude, position.longitude))
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM.toFloat()))
    }

    /** Space kept free at the map's edges, e.g. under a panel; osmdroid has none to keep. */
    fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
        googleMap?.setPadding(left, top, right, bottom)
    }

    /** Shows the map type: 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    fun setMapType(typeId: Int) {
        osmMap?.setTileSource(tileSource(typeId))
        googleMap?.mapType = typeId
    }

    /** Shows the map type the user chose last. */
    fun updateMapType() {
        setMapType(helper.mapTypePosition)
    }

    fun refreshMap() = updateMapType()

    /** A ring of [radius] metres around [center]: a Google Circle or an osmdroid Polygon. */
    fun drawPulse(radius: Float, center: LatLng, strokeColorRes: Int, fillColorRes: Int, strokeWidth: Float): Any? {
        val stroke = ContextCompat.getColor(this, strokeColorRes)
        val fill = ContextCompat.getColor(this, fillColorRes)
        osmMap?.let { map ->
            val ring = Polygon(map)
            ring.points = Polygon.pointsAsCircle(GeoPoint(center.latitude, center.longitude), radius.toDouble())
            ring.outlinePaint.color = stroke
            ring.outlinePaint.strokeWidth = strokeWidth
            ring.fillPaint.color = fill
            map.overlays.add(ring)
            map.invalidate()
            return ring
        }
        return googleMap?.addCircle(
            CircleOptions().center(center).radius(radius.toDouble()).strokeColor(stroke).fillColor(fill).strokeWidth(strokeWidth)
        )
    }

    fun removePolygon(polygon: Polygon) {
        osmMap?.overlays?.remove(polygon)
        osmMap?.invalidate()
    }

    override fun onResume() {
        super.onResume()
        osmMap?.onResume()
    }

    override fun onPause() {
        osmMap?.onPause()
        super.onPause()
    }

    companion object {
        const val DEFAULT_ZOOM = 16.0
        private val TILE_SOURCES = listOf("Mapnik", "Satellite", "Terrain", "Hybrid")
    }
}

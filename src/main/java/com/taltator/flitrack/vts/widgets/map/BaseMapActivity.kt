/*
 * Hosts one map for a screen and gives both map libraries the same calls. initMapView reads the
 * chosen provider and builds an osmdroid MapView or a Google SupportMapFragment in the screen's
 * container. Once that map exists, onProviderMapReady runs the hooks. Only the chosen provider's
 * field is set, so each drawing call acts through whichever of osmMap and googleMap is non-null
 * and returns that library's own object as Any. The remove, update and visibility calls take those
 * objects back and dispatch on their runtime type. State shared across calls: the geofence list,
 * the padding zoomToFit honours, and the pause flag that holds osmdroid redraws.
 */
package com.taltator.flitrack.vts.widgets.map

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.widgets.BaseActivity
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.modules.TileWriter
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import java.io.File
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.google.android.gms.maps.model.PolylineOptions
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.LocationResolver
import com.tbruyelle.rxpermissions2.RxPermissions
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

/**
 * The map screens: one map in the container the screen names, drawn by Google Maps or by
 * osmdroid (OpenStreetMap) as the settings choose, and the same drawing calls for both. Once the
 * map is ready the base calls the screen's hooks: setupMap, bindAlertDetails, setupMapViews and
 * onMapReady.
 */
abstract class BaseMapActivity : BaseActivity() {

    /**
     * Google until initMapView reads the application's choice; only OSM is tested for, so any
     * other value builds Google's map.
     */
    private var provider = MapProvider.MAP_PROVIDER_GOOGLE
    /** The osmdroid map, when the provider is OSM. */
    protected var osmMap: MapView? = null
    /** The Google map, once Google Maps has delivered it. */
    protected var googleMap: GoogleMap? = null
    private var mapClickListener: ((LatLng) -> Unit)? = null
    private var mapTapListener: (() -> Unit)? = null
    /** The geofences drawn: osmdroid polygons or Google circles and polygons. */
    private val geofences = ArrayList<Any>()
    /** The map padding: left, top, right, bottom. */
    private val mapPadding = Rect()

    /**
     * The ViewGroup that receives the map. For Google it is also the fragment container; replace
     * removes fragments there but keeps the extra layout's views.
     */
    protected abstract fun getMapContainerId(): Int

    /** Where the map's panels go; -1 for none. */
    protected open fun getMapDialogContainerId(): Int = -1

    /** A layout shown over the map; -1 for none. */
    protected open fun getExtraLayoutId(): Int = -1

    /**
     * Screens should draw from these hooks, because before them googleMap may still be null.
     */
    open fun setupMap() {}

    open fun bindAlertDetails() {}

    open fun setupMapViews() {}

    open fun onMapReady() {}

    /**
     * setupMapUi acts only on osmdroid, whose map exists as soon as initMapView returns; on Google
     * it does nothing.
     */
    fun initMap() {
        initMapView()
        setupMapUi()
    }

    /** Puts the provider's map into the map container; the hooks run once it is ready. */
    fun initMapView() {
        provider = VTSApplication.getInstance().mapProvider
        // The container must already be in the content view, so initMapView comes after
        // setContentView.
        val container = findViewById<ViewGroup>(getMapContainerId())
        // Inflated before the map, which is then added at index 0, so the extra layout stays on
        // top of it.
        if (getExtraLayoutId() != -1) layoutInflater.inflate(getExtraLayoutId(), container, true)
        // the map type panel, hidden until the screen opens it
        if (getMapDialogContainerId() != -1) layoutInflater.inflate(R.layout.lay_map_type, findViewById(getMapDialogContainerId()), true)
        if (provider == MapProvider.MAP_PROVIDER_OSM) {
            Configuration.getInstance().apply {
                // osmdroid's configuration must be loaded before the MapView is built; its cache
                // lives under the app's cache directory.
                load(applicationContext, getSharedPreferences("osmdroid", MODE_PRIVATE))
                userAgentValue = packageName
                osmdroidBasePath = File(cacheDir, "osmdroid")
                osmdroidTileCache = File(osmdroidBasePath, "tiles")
            }
            // TileWriter is a plain file cache; the default one needs SQLite
            val map = MapView(this, MapTileProviderBasic(applicationContext, tileSource(1), TileWriter()))
            map.setUseDataConnection(false)
            map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                // Confirmed single taps reach onMapClick just like Google's taps. Returning true
                // consumes the tap; long presses return false and are left to other overlays.
                override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                    onMapClick(LatLng(p.latitude, p.longitude))
                    return true
                }

                override fun longPressHelper(p: GeoPoint): Boolean = false
            }))
            container.addView(map, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Set before the post, so the hooks see osmMap.
            osmMap = map
            // after the screen's onCreate, which the hooks rely on
            Handler(Looper.getMainLooper()).post { onProviderMapReady() }
        } else {
            val fragment = SupportMapFragment.newInstance()
            // commitNow attaches the fragment at once, so its map can be requested on the next
            // line.
            supportFragmentManager.beginTransaction().replace(getMapContainerId(), fragment).commitNow()
            // The callback comes later, on the main thread.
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

    /**
     * Both libraries end here, once per initMapView.
     */
    private fun onProviderMapReady() {
        // Google's defaults here are zoom buttons on and the map toolbar off; setMapControls can
        // change them later.
        googleMap?.uiSettings?.apply {
            isZoomControlsEnabled = true
            isMapToolbarEnabled = false
        }
        // osmdroid taps arrive through its events overlay instead.
        googleMap?.setOnMapClickListener { onMapClick(it) }
        // the map type chosen last (0: none chosen yet, the provider's default)
        if (helper.mapTypePosition != 0) updateMapType()
        setupMap()
        bindAlertDetails()
        setupMapViews()
        onMapReady()
    }

    /** A tile source per map type; tiles come from the file cache only (this machine, no download). */
    private fun tileSource(typeId: Int) =
        XYTileSource(TILE_SOURCES.getOrElse(typeId - 1) { TILE_SOURCES[0] }, 0, 19, 256, ".png", arrayOf("http://127.0.0.1:9/"))

    /**
     * Returns the osmdroid Marker, the Google Marker, or null when no map exists. The osmdroid map
     * is invalidated at once, even while updates are paused.
     */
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

    /**
     * Any other type, and null, is ignored.
     */
    fun removeMarker(marker: Any?) {
        when (marker) {
            is Marker -> {
                osmMap?.overlays?.remove(marker)
                osmMap?.invalidate()
            }
            is com.google.android.gms.maps.model.Marker -> marker.remove()
        }
    }

    /**
     * Google also sets zoom 16, while osmdroid keeps its zoom and only recentres.
     */
    fun moveCamera(position: LatLng) {
        osmMap?.controller?.setCenter(GeoPoint(position.latitude, position.longitude))
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM.toFloat()))
    }

    /** Moves the camera to the point, in steps where the provider can. */
    fun animateCamera(position: LatLng) {
        osmMap?.controller?.animateTo(GeoPoint(position.latitude, position.longitude))
        googleMap?.animateCamera(CameraUpdateFactory.newLatLng(position))
    }

    /** Space kept free at the map's edges, e.g. under a panel; zoomToFit fits into the rest. */
    fun setMapPadding(left: Int, top: Int, right: Int, bottom: Int) {
        mapPadding.set(left, top, right, bottom)
        // Google applies the padding itself; for osmdroid it is only kept for zoomToFit.
        googleMap?.setPadding(left, top, right, bottom)
    }

    /** Shows the map type: 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    fun setMapType(typeId: Int) {
        osmMap?.setTileSource(tileSource(typeId))
        // Google's map type constants use the same numbers, 1 to 4.
        googleMap?.mapType = typeId
    }

    /** Shows the map type the user chose last. */
    fun updateMapType() {
        setMapType(helper.mapTypePosition)
    }

    fun refreshMap() = updateMapType()

    /** A ring of [radius] metres around [center]: a Google Circle or an osmdroid Polygon. */
    fun drawPulse(radius: Float, center: LatLng, strokeColorRes: Int, fillColorRes: Int, strokeWidth: Float): Any? {
        // The colours are resources resolved here; the radius is in metres for both libraries.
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

    /**
     * Acts on osmdroid only; a Google circle from drawPulse is taken off with its own remove().
     */
    fun removePolygon(polygon: Polygon) {
        osmMap?.overlays?.remove(polygon)
        osmMap?.invalidate()
    }

    /**
     * A geofence: a circle (geotype 1) of [region] metres around the first point, else the polygon
     * of the points; colours are "#AARRGGBB" texts.
     */
    fun drawGeofence(points: ArrayList<LatLng>, region: String, geotype: Int, geoname: String, fillColor: String, strokeColor: String) {
        // With no points nothing is drawn, since a circle needs the first point as its centre.
        if (points.isEmpty()) return
        // empty colours: the live view's defaults
        val fill = Color.parseColor(fillColor.ifEmpty { if (geotype == 1) "#80f99e9e" else "#80a7aff7" })
        // Color.parseColor throws IllegalArgumentException on text it can't read.
        val stroke = Color.parseColor(strokeColor.ifEmpty { if (geotype == 1) "#ff3434" else "#3336a1" })
        // A region that isn't a number gives a radius of 0. For example, geotype 1 with region
        // "250" draws a 250 m circle around the first point and ignores the rest; any other
        // geotype joins all the points.
        val radius = region.toDoubleOrNull() ?: 0.0
        osmMap?.let { map ->
            val shape = Polygon(map)
            shape.points = if (geotype == 1) Polygon.pointsAsCircle(GeoPoint(points[0].latitude, points[0].longitude), radius)
            else points.map { GeoPoint(it.latitude, it.longitude) }
            shape.fillPaint.color = fill
            shape.outlinePaint.color = stroke
            // The name is kept only on osmdroid's shape.
            shape.title = geoname
            map.overlays.add(shape)
            map.invalidate()
            // Every geofence shape is listed so that clearGeofences and setGeofenceVisibility
            // reach it; pulses and lines are not in this list.
            geofences.add(shape)
        }
        googleMap?.let { map ->
            geofences.add(
                if (geotype == 1) map.addCircle(CircleOptions().center(points[0]).radius(radius).fillColor(fill).strokeColor(stroke))
                else map.addPolygon(PolygonOptions().addAll(points).fillColor(fill).strokeColor(stroke))
            )
        }
    }

    fun drawGeofenceShape(points: ArrayList<LatLng>, region: String, geotype: Int, geoname: String, fillColor: String, strokeColor: String) =
        drawGeofence(points, region, geotype, geoname, fillColor, strokeColor)

    fun clearGeofences() {
        for (shape in geofences) {
            when (shape) {
                is Polygon -> osmMap?.overlays?.remove(shape)
                is Circle -> shape.remove()
                is com.google.android.gms.maps.model.Polygon -> shape.remove()
            }
        }
        // Emptied, so the list holds only shapes still on the map.
        geofences.clear()
        osmMap?.invalidate()
    }

    fun clearGeofenceLayers() = clearGeofences()

    /** Shows or hides the geofences drawn. */
    fun setGeofenceVisibility(visible: Boolean) {
        for (shape in geofences) {
            when (shape) {
                is Polygon -> shape.isVisible = visible
                is Circle -> shape.isVisible = visible
                is com.google.android.gms.maps.model.Polygon -> shape.isVisible = visible
            }
        }
        // Google shapes redraw themselves, so only osmdroid needs invalidate.
        osmMap?.invalidate()
    }

    fun applyGeofenceState(visible: Boolean) = setGeofenceVisibility(visible)

    fun updateGeofenceVisibility(visible: Boolean) = setGeofenceVisibility(visible)

    /** Told the point of each tap on the map. */
    fun setOnMapClickListener(listener: (LatLng) -> Unit) {
        mapClickListener = listener
    }

    fun setMapClickListener(listener: (LatLng) -> Unit) = setOnMapClickListener(listener)

    /** Told of each tap on the map. */
    fun setOnMapTapListener(listener: () -> Unit) {
        mapTapListener = listener
    }

    private fun onMapClick(position: LatLng) {
        // The tap listener runs first, then the click listener with the point.
        mapTapListener?.invoke()
        mapClickListener?.invoke(position)
    }

    // region PlaybackActivity's members

    private var markerClickListener: ((Any, com.taltator.flitrack.vts.models.PlayBackMarkerDetail<*>?) -> Unit)? = null
    /** While set, the osmdroid map is not redrawn after each change (pauseMapUpdates). */
    private var mapUpdatesPaused = false

    /** Told of each tap on a marker added with a tag, with the marker and its tag. */
    fun setOnMarkerClickListener(listener: (Any, com.taltator.flitrack.vts.models.PlayBackMarkerDetail<*>?) -> Unit) {
        markerClickListener = listener
        // On Google the listener is set right now, so this needs googleMap. Called before the map
        // is ready, it takes effect only for osmdroid markers, which read markerClickListener when
        // tapped. On Google it covers every marker, whose tag is null when added without one;
        // returning true stops the default marker behaviour.
        googleMap?.setOnMarkerClickListener { marker ->
            listener(marker, marker.tag as? com.taltator.flitrack.vts.models.PlayBackMarkerDetail<*>)
            true
        }
    }

    /** A marker that carries [tag]; the marker click listener gets the tag back. */
    fun addMarker(tag: com.taltator.flitrack.vts.models.PlayBackMarkerDetail<*>?, position: LatLng, icon: Bitmap, anchorU: Float, anchorV: Float, rotation: Float): Any? {
        // Draws with the plain addMarker, then attaches the tag in the field each library offers.
        val marker = addMarker(position, icon, anchorU, anchorV, rotation)
        (marker as? com.google.android.gms.maps.model.Marker)?.tag = tag
        (marker as? Marker)?.relatedObject = tag
        (marker as? Marker)?.setOnMarkerClickListener { m, _ ->
            markerClickListener?.invoke(m, tag)
            // The osmdroid click reads markerClickListener at tap time, so a listener set later
            // still applies; returning true consumes the tap.
            true
        }
        return marker
    }

    fun updateMarker(marker: Any?, position: LatLng, icon: Bitmap, rotation: Float) {
        when (marker) {
            is Marker -> {
                marker.position = GeoPoint(position.latitude, position.longitude)
                // A new drawable is made on each update; the redraw waits while updates are
                // paused.
                marker.icon = BitmapDrawable(resources, icon)
                marker.rotation = rotation
                redrawMap()
            }
            is com.google.android.gms.maps.model.Marker -> {
                marker.position = position
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon))
                marker.rotation = rotation
            }
        }
    }

    fun setMarkerVisible(marker: Any?, visible: Boolean) {
        when (marker) {
            is Marker -> {
                // A disabled osmdroid overlay is not drawn.
                marker.isEnabled = visible
                redrawMap()
            }
            is com.google.android.gms.maps.model.Marker -> marker.isVisible = visible
        }
    }

    /** A line through a copy of [points] ([width] px). */
    fun addPolyline(color: Int, width: Int, points: List<LatLng>): Any? {
        osmMap?.let { map ->
            val line = org.osmdroid.views.overlay.Polyline(map)
            line.setPoints(points.map { GeoPoint(it.latitude, it.longitude) })
            line.outlinePaint.color = color
            line.outlinePaint.strokeWidth = width.toFloat()
            map.overlays.add(line)
            // Unlike addMarker, this redraw waits while updates are paused.
            redrawMap()
            return line
        }
        return googleMap?.addPolyline(com.google.android.gms.maps.model.PolylineOptions().addAll(points).color(color).width(width.toFloat()))
    }

    fun addPolylineSegment(from: LatLng, to: LatLng, color: Int, width: Int): Any? = addPolyline(color, width, listOf(from, to))

    fun removePolyline(polyline: Any?) {
        when (polyline) {
            is org.osmdroid.views.overlay.Polyline -> {
                osmMap?.overlays?.remove(polyline)
                redrawMap()
            }
            is com.google.android.gms.maps.model.Polyline -> polyline.remove()
        }
    }

    fun setPolylineVisible(polyline: Any?, visible: Boolean) {
        when (polyline) {
            is org.osmdroid.views.overlay.Polyline -> {
                polyline.isEnabled = visible
                redrawMap()
            }
            is com.google.android.gms.maps.model.Polyline -> polyline.isVisible = visible
        }
    }

    /** Shows all the points, [padding] px from the map's edges. */
    fun zoomToFit(padding: Int, points: List<LatLng>, animate: Boolean) {
        // osmdroid's map has no padding of its own, so the free part is worked out by hand. Take a
        // 1080 × 1920 px map with mapPadding bottom 600 and padding 50: the box is fitted into 980
        // × 1220 px. The centre is then shifted 300 map pixels down, so the box sits in the middle
        // of the upper free part.
        osmMap?.let { map ->
            val box = org.osmdroid.util.BoundingBox.fromGeoPoints(points.map { GeoPoint(it.latitude, it.longitude) })
            // the zoom that fits the box into the part that the map padding leaves free
            val fit = {
                val zoom = minOf(map.maxZoomLevel, MapView.getTileSystem().getBoundingBoxZoom(box,
                    (map.width - mapPadding.left - mapPadding.right - 2 * padding).coerceAtLeast(1),
                    (map.height - mapPadding.top - mapPadding.bottom - 2 * padding).coerceAtLeast(1)))
                // the centre that puts the box's centre in the middle of the free part
                val size = org.osmdroid.util.TileSystem.MapSize(zoom)
                val centre = MapView.getTileSystem().getMercatorFromGeo(box.centerWithDateLine.latitude, box.centerWithDateLine.longitude, size, null, false)
                val target = MapView.getTileSystem().getGeoFromMercator(centre.x + (mapPadding.right - mapPadding.left) / 2,
                    centre.y + (mapPadding.bottom - mapPadding.top) / 2, size, null, false, false)
                if (animate) map.controller.animateTo(target, zoom, null)
                else map.controller.apply { setZoom(zoom); setCenter(target) }
            }
            // Before the first layout the map's size is 0, so the fit waits for that layout.
            if (map.isLayoutOccurred) fit() else map.addOnFirstLayoutListener { _, _, _, _, _ -> fit() }
        }
        googleMap?.let { map ->
            val bounds = com.google.android.gms.maps.model.LatLngBounds.builder().apply { points.forEach { include(it) } }.build()
            // Google's own padding from setMapPadding already narrows the area. The bounds builder
            // throws when points is empty.
            val update = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            if (animate) map.animateCamera(update) else map.moveCamera(update)
        }
    }

    /** Keeps the point in the middle of the map, at the zoom shown. */
    fun followLocation(position: LatLng) {
        osmMap?.controller?.setCenter(GeoPoint(position.latitude, position.longitude))
        // Google keeps its zoom here, unlike moveCamera.
        googleMap?.moveCamera(CameraUpdateFactory.newLatLng(position))
    }

    /**
     * Returns the osmdroid zoom, else Google's camera zoom, else 16 when no map exists.
     */
    fun getZoomLevel(): Float = osmMap?.zoomLevelDouble?.toFloat() ?: googleMap?.cameraPosition?.zoom ?: DEFAULT_ZOOM.toFloat()

    /** The zoom buttons, and the compass (Google's map only). */
    fun setMapControls(zoomControls: Boolean, compass: Boolean) {
        // The compass flag has no osmdroid counterpart here.
        osmMap?.zoomController?.setVisibility(
            if (zoomControls) org.osmdroid.views.CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT
            else org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER
        )
        googleMap?.uiSettings?.apply {
            isZoomControlsEnabled = zoomControls
            isCompassEnabled = compass
        }
    }

    /**
     * Unlike moveCamera(position), both libraries take the zoom given.
     */
    fun moveCamera(position: LatLng, zoom: Double) {
        osmMap?.controller?.apply {
            setZoom(zoom)
            setCenter(GeoPoint(position.latitude, position.longitude))
        }
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom.toFloat()))
    }

    fun setProgressVisible(visible: Boolean) = showProgress(visible)

    /** Many changes in a row: the map is redrawn once, at resumeMapUpdates. */
    fun pauseMapUpdates() {
        mapUpdatesPaused = true
    }

    fun resumeMapUpdates() {
        mapUpdatesPaused = false
        // One redraw covers every change made while paused.
        redrawMap()
    }

    private fun redrawMap() {
        // Google draws its changes itself, so only osmdroid redraws are held.
        if (!mapUpdatesPaused) osmMap?.invalidate()
    }

    // endregion

    // region SingleVehicleActivity's members

    /** The device's location, once known. */
    var lastLocation: Location? = null
    /** Where the camera goes back to: the vehicle's position. */
    private var cameraTarget: LatLng? = null
    /**
     * One listener serves every location provider, so stopLocationUpdates removes them all at
     * once.
     */
    private val deviceLocationListener = LocationListener { onDeviceLocation(it) }
    /**
     * Built on first use and added to the map container only once.
     */
    private var mapProgress: ProgressBar? = null

    /** The map takes the whole screen: the navigation bar hides until swiped in. */
    fun hideNavigationBar() {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment, after which they hide again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /** Whether the map follows the user's gestures. */
    fun setupMap(gestures: Boolean) {
        // An overload taking a flag, separate from the no-argument hook.
        osmMap?.setMultiTouchControls(gestures)
        googleMap?.uiSettings?.setAllGesturesEnabled(gestures)
    }

    /** Whether the camera follows the device rather than the screen's vehicle. */
    open fun isTracking(): Boolean = false

    fun moveCameraTo(position: LatLng) = moveCamera(position)

    /** Puts the camera on the position and keeps it as the camera's target. */
    fun setCurrentLocation(position: LatLng) {
        cameraTarget = position
        moveCamera(position)
    }

    /** Puts the camera back on its target. */
    fun updateMapCamera() {
        // With no target yet, nothing moves.
        cameraTarget?.let { moveCamera(it) }
    }

    /** Runs the block once there is a map (at once from the ready hooks). */
    fun runWhenMapReady(block: () -> Unit) {
        // Before either map exists, the block is neither run nor kept for later.
        if (osmMap != null || googleMap != null) block()
    }

    /** A progress bar over the map, while the map waits for the device's location; the screen stays usable. */
    fun setMapLoading(loading: Boolean) {
        val progress = mapProgress ?: ProgressBar(this).also {
            mapProgress = it
            findViewById<ViewGroup>(getMapContainerId()).addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        // Brought to the front each time, so it stays above the map and the extra layout.
        progress.bringToFront()
    }

    /**
     * Decodes the icon resource on every call.
     */
    fun createMarker(position: LatLng, iconRes: Int, anchorU: Float, anchorV: Float, rotation: Float): Any? =
        addMarker(position, BitmapFactory.decodeResource(resources, iconRes), anchorU, anchorV, rotation)

    fun resetMarker(marker: Any?) = removeMarker(marker)

    /** A line through the points: an osmdroid Polyline or a Google one. */
    fun drawPolyline(points: List<LatLng>): Any {
        // The line takes the primary colour and the libraries' default width.
        val color = ContextCompat.getColor(this, R.color.colorPrimary)
        osmMap?.let { map ->
            val line = Polyline(map)
            line.setPoints(points.map { GeoPoint(it.latitude, it.longitude) })
            line.outlinePaint.color = color
            map.overlays.add(line)
            map.invalidate()
            return line
        }
        // Reached only with no osmdroid map, so googleMap must be set by now.
        return googleMap!!.addPolyline(PolylineOptions().addAll(points).color(color))
    }

    /** Takes a line, marker or shape off the map. */
    fun removeOverlay(overlay: Any) {
        // osmdroid markers, lines and shapes are all Overlays; other types, such as Google
        // circles, are ignored.
        when (overlay) {
            is Overlay -> osmMap?.overlays?.remove(overlay)
            is com.google.android.gms.maps.model.Polyline -> overlay.remove()
            is com.google.android.gms.maps.model.Marker -> overlay.remove()
        }
        osmMap?.invalidate()
    }

    fun clearMarkerList(overlays: ArrayList<Any>) {
        // The list itself is left unchanged.
        for (overlay in overlays) removeOverlay(overlay)
    }

    /** Takes the markers and lines off the map (on Google Maps, everything drawn). */
    fun clearMapMarkers() {
        // On osmdroid, geofence and pulse polygons stay. On Google, clear removes every shape too,
        // while the geofence list keeps their objects.
        osmMap?.overlays?.removeAll { it is Marker || it is Polyline }
        osmMap?.invalidate()
        googleMap?.clear()
    }

    /** Redraws the map once its geofences have changed. */
    fun refreshGeofenceUi() {
        osmMap?.invalidate()
    }

    /**
     * A plain lookup here; subclasses may override it.
     */
    open fun findCachedView(id: Int): View? = findViewById(id)

    /** The icons of the ports' states. */
    fun getPortHelper(): ImageHelper = ImageHelper(this)

    /** The address of the position, or its coordinates when none is found. */
    fun getAddress(lat: Double?, lon: Double?): String =
        LocationResolver.resolveLocation(this, lat, lon, getString(R.string.lat_lng, lat, lon))

    /**
     * Returns a new instance on each call.
     */
    fun getRxPermissions(): RxPermissions = RxPermissions(this)

    /** From the location given on, follows the device's location. */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(location: Location?) {
        // The given fix is fed first, then each enabled provider's last known one, before updates
        // begin.
        location?.let { onDeviceLocation(it) }
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        for (provider in manager.getProviders(true)) {
            manager.getLastKnownLocation(provider)?.let { onDeviceLocation(it) }
            // 10 000 ms and 10 m are the minimum time and distance between updates. Location
            // permission must be granted first, or the call throws SecurityException.
            manager.requestLocationUpdates(provider, 10_000L, 10f, deviceLocationListener)
        }
    }

    fun stopLocationUpdates() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(deviceLocationListener)
    }

    private fun onDeviceLocation(location: Location) {
        lastLocation = location
        // Every fix hides the map's progress bar, whether tracking or not.
        setMapLoading(false)
        // Tracking recentres through moveCamera, so Google's zoom returns to 16 with each fix.
        if (isTracking()) moveCamera(LatLng(location.latitude, location.longitude))
    }

    fun openAppSettings() {
        // Opens this app's details page in the system settings, where a refused permission can be
        // granted.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    fun isSessionValid(): Boolean = isNetworkAvailable()

    // endregion

    override fun onResume() {
        super.onResume()
        // osmdroid's MapView follows the activity's resume and pause.
        osmMap?.onResume()
    }

    override fun onPause() {
        // The map pauses before the activity does, the reverse of the order in onResume.
        osmMap?.onPause()
        super.onPause()
    }

    companion object {
        /**
         * Used as osmdroid's starting zoom, as Google's zoom in moveCamera, and as the value
         * getZoomLevel falls back on.
         */
        const val DEFAULT_ZOOM = 16.0
        /**
         * Indexed by map type minus one, so type 2 reads "Satellite", while a type of 0 or above 4
         * falls back to "Mapnik". Each name is its own tile source, with zooms 0 to 19 and 256 px
         * PNG tiles.
         */
        private val TILE_SOURCES = listOf("Mapnik", "Satellite", "Terrain", "Hybrid")
    }
}

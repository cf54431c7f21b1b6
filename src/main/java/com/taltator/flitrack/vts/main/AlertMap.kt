/*
 * Shows one alert on a map. It reads the alert from the launching intent, places a marker icon at
 * the alert's position and moves the camera there. It then fills in the alert text views and
 * starts a three-ring pulse around the point. Each ring is driven by its own infinitely repeating
 * animator, with maxima of 270, 180 and 90. The map provider decides the ring type: a Google Maps
 * Circle resized in place, or an osmdroid Polygon rebuilt on every frame. The animators live in
 * fields so that onDestroy can cancel them, and togglePulse reads the same fields to choose
 * between stopping and starting.
 */
package com.taltator.flitrack.vts.main

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import butterknife.ButterKnife
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.AlertDetailItem
import com.taltator.flitrack.vts.widgets.map.ActivityUtils
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import org.osmdroid.views.overlay.Polygon

class AlertMap : BaseMapActivity() {

    /**
     * One animator per ring; togglePulse treats any non-null animator here as a pulse already
     * running.
     */
    private var threeAnimator: ValueAnimator? = null
    private var twoAnimator: ValueAnimator? = null
    private var oneAnimator: ValueAnimator? = null
    /**
     * Google Maps rings, created on the first animation frame and resized on every later frame.
     */
    private var circleThree: Circle? = null
    private var circleTwo: Circle? = null
    private var circleOne: Circle? = null
    /**
     * osmdroid rings, replaced by a new polygon on every frame.
     */
    private var polygonThree: Polygon? = null
    private var polygonTwo: Polygon? = null
    private var polygonOne: Polygon? = null

    // Cancels the first running pulse animator, or starts three pulse rings around the point when none exists.
    private fun togglePulse(b: LatLng) {
        // Only the first non-null animator is cancelled per call, checked in the order three, two,
        // one; the field still holds the cancelled animator afterwards.
        if (threeAnimator != null) {
            threeAnimator!!.cancel()
        } else if (twoAnimator != null) {
            twoAnimator!!.cancel()
        } else if (oneAnimator != null) {
            oneAnimator!!.cancel()
        } else {
            // For any provider other than Google or OSM, the else branch returns without creating
            // any animator.
            val mapProvider = VTSApplication.getInstance().getMapProvider()
            when (mapProvider) {
                MapProvider.MAP_PROVIDER_GOOGLE -> {
                    // When no circle exists yet these safe calls do nothing; they only recentre
                    // rings that are already on the map.
                    circleThree?.setCenter(b)
                    circleTwo?.setCenter(b)
                    circleOne?.setCenter(b)
                    // drawPulse builds the circle on the first frame, and the result is cast to
                    // Circle; later frames only set its radius, which Google Maps measures in
                    // metres. With the default accelerate-decelerate easing, 1000 ms into a cycle
                    // this ring's radius is 135.
                    threeAnimator = createPulseAnimator(270f,
                        ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                            if (circleThree != null) {
                                circleThree!!.radius = (valueAnimator.animatedValue as Float).toDouble()
                            } else {
                                circleThree = drawPulse(valueAnimator.animatedValue as Float,
                                    b,
                                    R.color.colorThreeMapPulseEffect,
                                    R.color.colorThreeMapPulseEffect,
                                    0.5f) as Circle
                            }
                        })
                    // Same pattern as the 270 ring, with a maximum of 180 and its own colour.
                    twoAnimator = createPulseAnimator(180f,
                        ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                            if (circleTwo != null) {
                                circleTwo!!.radius = (valueAnimator.animatedValue as Float).toDouble()
                            } else {
                                circleTwo = drawPulse(valueAnimator.animatedValue as Float,
                                    b,
                                    R.color.colorTwoMapPulseEffect,
                                    R.color.colorTwoMapPulseEffect,
                                    0.5f) as Circle
                            }
                        })

                    oneAnimator = createPulseAnimator(90f,
                        ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                            if (circleOne != null) {
                                circleOne!!.radius = (valueAnimator.animatedValue as Float).toDouble()
                            } else {
                                circleOne = drawPulse(valueAnimator.animatedValue as Float,
                                    b,
                                    R.color.colorOneMapPulseEffect,
                                    R.color.colorOneMapPulseEffect,
                                    0.5f) as Circle
                            }
                        })

                }
                MapProvider.MAP_PROVIDER_OSM -> {
                    // osmdroid rings are not resized: each frame removes the previous polygon and
                    // stores a new one built by drawPulse at the current value, so at most one
                    // polygon per ring stays on the map.
                    threeAnimator = createPulseAnimator(270f,
                        ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                            this.polygonThree?.let { this.removePolygon(it) }
                            polygonThree = drawPulse(valueAnimator.animatedValue as Float,
                                b,
                                R.color.colorThreeMapPulseEffect,
                                R.color.colorThreeMapPulseEffect,
                                0.5f) as Polygon
                        })
                    twoAnimator = createPulseAnimator(180f,
                        ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                            this.polygonTwo?.let { this.removePolygon(it) }
                            polygonTwo = drawPulse(valueAnimator.animatedValue as Float,
                                b,
                                R.color.colorTwoMapPulseEffect,
                                R.color.colorTwoMapPulseEffect,
                                0.5f) as Polygon
                        })
                    oneAnimator = createPulseAnimator(90f,
                        ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                            this.polygonOne?.let { this.removePolygon(it) }
                            polygonOne = drawPulse(valueAnimator.animatedValue as Float,
                                b,
                                R.color.colorOneMapPulseEffect,
                                R.color.colorOneMapPulseEffect,
                                0.5f) as Polygon
                        })
                }
                else -> return
            }
        }
    }

    private fun createPulseAnimator(
        maxRadius: Float, listener: ValueAnimator.AnimatorUpdateListener
    ): ValueAnimator {
        // The value runs from 0 to maxRadius in 2000 ms, then restarts at 0 until the animator is
        // cancelled.
        val animator = ValueAnimator.ofFloat(0f, maxRadius)
        animator.duration = 2000
        animator.addUpdateListener(listener)
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.RESTART
        // Starting here lets each ring animate as soon as togglePulse stores its animator.
        animator.start()
        return animator
    }

    override fun bindAlertDetails() {
        // Requires an AlertDetailItem stored under the "data" extra; if it is missing, the
        // non-null cast throws.
        val alertDetailItem = intent.getSerializableExtra("data") as AlertDetailItem
        setVehicleTitle(alertDetailItem.vehicle_number)
        val triggeredOnText =
            alertDetailItem.connected_entity + "\t" + "-" + "\t" + alertDetailItem.ignition_type
        // The vector drawable is rasterised at its intrinsic size because addMarker takes a Bitmap
        // rather than a Drawable.
        val vectorDrawable = ContextCompat.getDrawable(getActivityContext(), R.drawable.alert_location)
        val bitmap = Bitmap.createBitmap(vectorDrawable!!.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Without these bounds the drawable would keep its default empty bounds and draw nothing
        // onto the bitmap.
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        addMarker(LatLng(alertDetailItem.LAT, alertDetailItem.LON), bitmap, 0.5f, 0.5f, 0f)
        moveCamera(LatLng(alertDetailItem.LAT, alertDetailItem.LON))
        val triggeredTextView: AppCompatTextView = findViewById(R.id.tvAlertTypeAndLocation)
        triggeredTextView.text = triggeredOnText
        val datetimeTV: AppCompatTextView = findViewById(R.id.tvAlertDateTime)
        datetimeTV.text = alertDetailItem.alert_datetime
        val locationTV: AppCompatTextView = findViewById(R.id.tvAlertLocation)
        locationTV.text = alertDetailItem.location
        // Runs after the marker and the camera move; when no animator exists yet, this call starts
        // the pulse instead of stopping one.
        togglePulse(LatLng(alertDetailItem.LAT, alertDetailItem.LON))

    }

    override fun getMapContainerId(): Int {
        return R.id.mapContainer
    }

    override fun getExtraLayoutId(): Int {
        return -1
    }

    // region: Lifecycle Callback Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before ButterKnife.bind and the view setup, because both look up
        // views inside it.
        setContentView(R.layout.stooppage_map)
        ButterKnife.bind(this)
        initViews()
        initListeners()
        initMap()
        ActivityUtils.WindowUtils.applyWindowFlags(this)
    }

    override fun onDestroy() {
        // The pulse animators repeat until cancelled, so they end with the screen.
        threeAnimator?.cancel()
        twoAnimator?.cancel()
        oneAnimator?.cancel()
        super.onDestroy()
    }
    // endregion

}

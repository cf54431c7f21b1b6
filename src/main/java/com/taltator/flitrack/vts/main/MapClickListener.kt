/*
 * Handles a map tap on the single-vehicle screen. The tapped point is always stored on the
 * activity. A distance is computed only in distance mode, and only when both a selected marker and
 * a distance target exist. It is worked out off the main thread and then shown on that marker with
 * the activity's distance label.
 */
package com.taltator.flitrack.vts.main

import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MapClickListener(
    private val activity: SingleVehicleActivity
) : (LatLng) -> Unit {

    fun onLatLngSelected(latLng: LatLng) {
        activity.setTouchedLatLng(latLng)

        if (activity.isDistanceMode()) {
            val selectedMarker = activity.getDistanceMarker()
            val distanceTarget = activity.getDistanceTarget()

            if (selectedMarker != null && distanceTarget != null) {
                // The screen's scope cancels the computation when the screen is destroyed.
                activity.lifecycleScope.launch {
                    // Distance is computed in the background, the result is shown on the main thread
                    val distance = withContext(Dispatchers.IO) {
                        activity.calculateDistance(activity.getVehicleLatLng()!!, distanceTarget)
                    }

                    activity.showDistance(
                        selectedMarker,
                        distance,
                        activity.getDistanceLabel()
                    )
                }
            }
        }
    }

    /**
     * Implementing the function type lets an instance be passed wherever a (LatLng) -> Unit
     * callback is expected, and every call goes through onLatLngSelected.
     */
    override fun invoke(latLng: LatLng) {
        onLatLngSelected(latLng)
    }
}

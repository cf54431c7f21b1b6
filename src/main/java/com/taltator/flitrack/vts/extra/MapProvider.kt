/*
 * Names the two map providers; VTSApplication.getMapProvider returns Google when the stored
 * setting is empty.
 */
package com.taltator.flitrack.vts.extra

/** The map providers the map screens can draw with; which one is a setting (AppPrefs' map provider data). */
object MapProvider {
    const val MAP_PROVIDER_GOOGLE = "GOOGLE"
    const val MAP_PROVIDER_OSM = "OSM"
}

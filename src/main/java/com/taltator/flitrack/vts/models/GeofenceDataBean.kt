/*
 * A geofence's shape and colours as received, ready to draw.
 */
package com.taltator.flitrack.vts.models

/** One geofence: a circle (geotype 1: centre and radius in region) or a polygon of points. */
class GeofenceDataBean(
    var region: String = "",
    var geotype: Int = 0,
    var geoname: String = "",
    var strokeColor: String = "",
    var fillColor: String = "",
    var geopoint: List<GEOPOINT> = ArrayList()
) {
    /**
     * One point of a polygon geofence, as latitude and longitude.
     */
    class GEOPOINT(var lat: Double = 0.0, var lon: Double = 0.0)
}

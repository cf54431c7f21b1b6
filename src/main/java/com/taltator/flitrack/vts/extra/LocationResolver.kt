/*
 * Looks up the first address line for a position with the platform Geocoder, whose lookup blocks
 * while it works. A missing coordinate, an absent geocoder, an empty result or any exception gives
 * the fallback, and a null fallback gives an empty string.
 */
package com.taltator.flitrack.vts.extra

import android.content.Context
import android.location.Geocoder
import java.util.Locale

/** The address of a position, resolved on the device; the fallback when none is found. */
object LocationResolver {

    fun resolveLocation(context: Context, lat: Double?, lon: Double?, fallback: String?): String {
        try {
            if (lat != null && lon != null && Geocoder.isPresent()) {
                val address = Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()
                if (address != null && address.maxAddressLineIndex >= 0) return address.getAddressLine(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return fallback ?: ""
    }

    fun resolveAddress(context: Context, lat: Double, lon: Double, fallback: String?): String =
        resolveLocation(context, lat, lon, fallback)
}

/*
 * Turns statuses, port values and marker kinds into drawable resources or decoded bitmaps, and
 * builds the server's image URLs for Glide. Map markers are decoded again on each call; numbered
 * markers are a mutable copy with the text drawn in white at the centre. The URL helpers take the
 * base from AppPrefs, so they follow the logged-in server.
 */
package com.taltator.flitrack.vts.extra

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.taltator.eagleeyetrackingsolutions.vts.R
import java.util.Locale

/** The icons of vehicles, ports and map markers, and the server's images. */
class ImageHelper(private val context: Context) {

    /** A port's state icon, for the tooltip's port views. */
    fun getPortStatus(port: String, value: String): Int = getPortIcon(port, value)

    /** The vehicle icon for its status (running, idle, stop, inactive, no data). */
    fun getIconResource(type: String?, status: String?): Int = when (status?.lowercase(Locale.ENGLISH)) {
        "running" -> R.drawable.ic_vehicle_running
        "idle" -> R.drawable.ic_vehicle_idle
        "stop" -> R.drawable.ic_vehicle_stop
        "inactive" -> R.drawable.ic_vehicle_inactive
        else -> R.drawable.ic_vehicle_nodata
    }

    /**
     * The same icon the lists use, so the map and the list agree for each status.
     */
    fun getMarkerIconRes(type: String?, status: String?): Int = getIconResource(type, status)

    fun setVehicleImage(view: ImageView, type: String, status: String) = view.setImageResource(getIconResource(type, status))

    /**
     * Decoded on every call with nothing cached, so drawing many markers decodes once per marker.
     */
    fun getVehicleIcon(type: String?, status: String?): Bitmap = bitmap(getIconResource(type, status))

    fun getMarkerIcon(type: String?, status: String): Bitmap = getVehicleIcon(type, status)

    /** The icon of a port's state: on, off, or not available. */
    fun getPortIcon(port: String, value: String): Int = when (value.lowercase(Locale.ENGLISH)) {
        "1", "on" -> R.drawable.ic_port_on
        "0", "off" -> R.drawable.ic_port_off
        else -> R.drawable.ic_port_na
    }

    /**
     * The given text drawn on the alert marker by numbered.
     */
    fun getAlertIcon(alertNo: String, unused: Int): Bitmap = numbered(R.drawable.ic_marker_alert, alertNo)

    fun getDataPointIcon(): Bitmap = bitmap(R.drawable.ic_marker_data_point)

    /**
     * Case-insensitive, so "START" and "start" give the start flag; every other name gives the end
     * flag.
     */
    fun getFlagIcon(flagName: String): Bitmap =
        bitmap(if (flagName.equals(ExtraKeys.FLAG_START, ignoreCase = true)) R.drawable.ic_flag_start else R.drawable.ic_flag_end)

    fun getIdleIcon(idleNo: String): Bitmap = numbered(R.drawable.ic_marker_idle, idleNo)

    fun getInactiveIcon(inactiveNo: String): Bitmap = numbered(R.drawable.ic_marker_inactive, inactiveNo)

    /**
     * Decoded at the density of the device's resources.
     */
    private fun bitmap(res: Int): Bitmap = BitmapFactory.decodeResource(context.resources, res)

    /** The icon with a number written on it. */
    fun numbered(res: Int, number: String): Bitmap {
        // A decoded bitmap is immutable and a Canvas needs a mutable one, so the icon is copied
        // into a mutable ARGB_8888 bitmap before drawing.
        val icon = bitmap(res).copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        // Text height is half the icon and the baseline sits at 68% of it, centring the digits: a
        // 96 by 96 px icon gets 48 px text drawn at x 48, y 65.28.
        paint.textSize = icon.height * 0.5f
        paint.textAlign = Paint.Align.CENTER
        Canvas(icon).drawText(number, icon.width / 2f, icon.height * 0.68f, paint)
        return icon
    }

    companion object {

        /** The server's image with this id (a logo, a driver's photo). */
        fun imageUrl(context: Context, imageId: Any): String {
            val base = AppPrefs.getInstance(context).baseUrl
            // Adds a slash only when the base lacks one, so base "b" and "b/" both give
            // "b/jsp/showimage.jsp?imageId=7" for id 7.
            return (if (base.endsWith("/")) base else "$base/") + "jsp/showimage.jsp?imageId=" + imageId
        }

        fun loadImage(context: Context, view: ImageView, imageId: Int) {
            Glide.with(context).load(imageUrl(context, imageId)).into(view)
        }

        /** Loads the image, the progress bar showing until it is there or has failed. */
        fun loadImageWithProgress(context: Context, view: ImageView, progress: ProgressBar, imageId: Int) {
            progress.visibility = View.VISIBLE
            // Both callbacks return false, so Glide still puts the image, or its error drawable,
            // into the view itself.
            Glide.with(context).load(imageUrl(context, imageId)).listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    progress.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    progress.visibility = View.GONE
                    return false
                }
            }).into(view)
        }
    }
}

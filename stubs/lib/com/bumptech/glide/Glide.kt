/*
 * Stand-in for the image loader Glide, which no registry here serves: the members the app calls,
 * loading an image URL with OkHttp off the main thread into an ImageView.
 */
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.Executors

object Glide {
    private val client = OkHttpClient()
    internal val loader = Executors.newSingleThreadExecutor()

    fun with(context: Context): RequestManager = RequestManager(client)
}

class RequestManager internal constructor(private val client: OkHttpClient) {
    fun load(url: String): RequestBuilder = RequestBuilder(client, url)
}

class RequestBuilder internal constructor(private val client: OkHttpClient, private val url: String) {
    private var width = 0
    private var height = 0
    private var circle = false
    private var onDone: (() -> Unit)? = null

    fun override(width: Int, height: Int): RequestBuilder {
        this.width = width
        this.height = height
        return this
    }

    fun apply(options: RequestOptions): RequestBuilder {
        circle = circle || options.circleCrop
        return this
    }

    /** Every load here comes from the server; there is no cache to choose. */
    fun diskCacheStrategy(strategy: DiskCacheStrategy): RequestBuilder = this

    /** Called on the main thread once the load has ended, with or without an image. */
    fun listener(onDone: () -> Unit): RequestBuilder {
        this.onDone = onDone
        return this
    }

    fun into(view: ImageView) {
        val main = Handler(Looper.getMainLooper())
        Glide.loader.execute {
            val image = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val bytes = response.body()?.bytes()
                    if (response.isSuccessful && bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                }
            } catch (e: Exception) {
                null
            }
            main.post {
                image?.let { view.setImageBitmap(shape(it)) }
                onDone?.invoke()
            }
        }
    }

    private fun shape(source: Bitmap): Bitmap {
        var image = if (width > 0 && height > 0) Bitmap.createScaledBitmap(source, width, height, true) else source
        if (circle) {
            val out = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            canvas.drawCircle(image.width / 2f, image.height / 2f, minOf(image.width, image.height) / 2f, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(image, 0f, 0f, paint)
            image = out
        }
        return image
    }
}

/*
 * Gives every view model the server API and the stored preferences through the application
 * instance set in its onCreate; each apiService call asks MyRetrofit again.
 */
package com.taltator.flitrack.vts.base

import androidx.lifecycle.ViewModel
import com.taltator.flitrack.vts.extra.AppPrefs
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.network.ApiService
import com.taltator.flitrack.vts.network.MyRetrofit

/** The view models: the server and the session, as the screens reach them. */
open class BaseViewModel : ViewModel() {

    fun apiService(): ApiService = MyRetrofit.getInstance(VTSApplication.getInstance()).create(ApiService::class.java)

    fun appPrefs(): AppPrefs = AppPrefs.getInstance(VTSApplication.getInstance())
}

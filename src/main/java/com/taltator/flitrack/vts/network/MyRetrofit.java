/*
 * Builds one shared Retrofit lazily from the stored server address, with Gson and RxJava 2
 * adapters. reset drops it so that the next getInstance rebuilds it.
 */
package com.taltator.flitrack.vts.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taltator.flitrack.vts.extra.AppPrefs;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The one Retrofit of the app, built on the server address that the preferences hold. */
public class MyRetrofit {

    private static Retrofit retrofit;

    /**
     * Synchronized on the class together with reset, so two threads never build two instances and
     * a reset never lands mid-build.
     */
    public static synchronized Retrofit getInstance(Context context) {
        if (retrofit == null) {
            String baseUrl = AppPrefs.getInstance(context).getBaseUrl();
            // Retrofit.Builder.baseUrl throws IllegalArgumentException unless the path ends in a
            // slash; without one, a relative path would replace the last segment. For example, a
            // base ending in v1 becomes v1/.
            if (!baseUrl.endsWith("/")) baseUrl = baseUrl + "/";
            Handler main = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    // Call callbacks run on the main thread, as they do on a device
                    .callbackExecutor(main::post)
                    .build();
        }
        return retrofit;
    }

    /** Drops the Retrofit, so the next call is built on the server address stored now. */
    public static synchronized void reset() {
        retrofit = null;
    }
}

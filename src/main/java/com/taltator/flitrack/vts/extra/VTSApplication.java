/*
 * Keeps the running Application in a static field from onCreate on, so code without a screen can
 * reach a context. It also answers the map provider setting, resets the HTTP client after a login,
 * and builds the Dagger component on first request.
 */
package com.taltator.flitrack.vts.extra;

import android.app.Application;

import com.taltator.flitrack.vts.network.MyRetrofit;

/** The application: the one instance that the app's parts reach for app-wide state. */
public class VTSApplication extends Application {

    /**
     * Null until onCreate runs; public and not final.
     */
    public static VTSApplication instance;

    public static VTSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** The provider the maps are drawn with: a MapProvider constant, Google unless the settings say otherwise. */
    public String getMapProvider() {
        String provider = AppPrefs.getInstance(this).getMapProviderData();
        // An empty stored value means no provider was chosen, so Google is used.
        return provider.isEmpty() ? MapProvider.MAP_PROVIDER_GOOGLE : provider;
    }

    /** Called by AppPrefs once a login is stored: later requests go to the server of that login. */
    public void onLoginSaved() {
        MyRetrofit.reset();
    }

    public static final Companion Companion = new Companion();
    /**
     * Shared by every Companion call and created by getAppComponent.
     */
    private static AppComponent appComponent;

    /** The app-wide state as Kotlin-style callers reach it: VTSApplication.Companion.getAppComponent(). */
    public static final class Companion {
        private Companion() {
        }

        /** The injector, made on first use. */
        public AppComponent getAppComponent() {
            if (appComponent == null) appComponent = DaggerAppComponent.create();
            return appComponent;
        }
    }
}

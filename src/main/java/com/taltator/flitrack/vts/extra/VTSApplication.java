package com.taltator.flitrack.vts.extra;

import android.app.Application;

/** The application: the one instance that the app's parts reach for app-wide state. */
public class VTSApplication extends Application {

    public static VTSApplication instance;

    public static VTSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Called by AppPrefs once a login is stored. */
    public void onLoginSaved() {
    }
}

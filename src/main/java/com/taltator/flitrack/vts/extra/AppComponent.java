/*
 * Lets PlaybackActivity receive its injected fields; VTSApplication's companion builds the single
 * component.
 */
package com.taltator.flitrack.vts.extra;

import com.taltator.flitrack.vts.main.playback.PlaybackActivity;

import dagger.Component;

/** The app's injector (Dagger generates DaggerAppComponent from it). */
@Component
public interface AppComponent {
    void inject(PlaybackActivity activity);
}

/*
 * TEMPORARY, not a library stand-in: the live view (SingleVehicleActivity) names PlaybackActivity,
 * which the playback issue joins to the build on its own branch. Delete this file when the two
 * branches meet (the real src/main/java/.../main/playback/PlaybackActivity.java then compiles).
 */
package com.taltator.flitrack.vts.main.playback

import com.taltator.flitrack.vts.widgets.BaseActivity

class PlaybackActivity : BaseActivity()

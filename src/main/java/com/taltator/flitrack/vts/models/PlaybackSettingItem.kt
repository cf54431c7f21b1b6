/*
 * Every show and apply flag starts true, and each number starts at zero until the fields are set.
 */
package com.taltator.flitrack.vts.models

/** The user's playback customization, as the server stores it (keys show_stoppage, stoppage, ...). */
class PlaybackSettingItem {
    var showStoppage = true
    var stoppage = 0
    var applySpeed = true
    var speed = 0
    var speedType = 0
    var showAlert = true
    var showIdle = true
    var idle = 0
    var showInactive = true
    var showRoute = true
    var showdatapoints = true
}

/*
 * Picks the text for a Resource.Error: a non-blank IllegalStateException message is shown as it
 * is, while any other exception, or a blank or null message, gets the activity's general error
 * message.
 */
package com.taltator.flitrack.vts.base

import com.taltator.flitrack.vts.widgets.BaseActivity

/**
 * Tells the user of a failed request: the server's own message (the view models wrap it in an
 * IllegalStateException), else the general one.
 */
object ErrorHandler {

    @JvmStatic
    fun handleError(error: Resource.Error, activity: BaseActivity) {
        val message = error.exception.message
        if (error.exception is IllegalStateException && !message.isNullOrBlank()) activity.showMessage(message)
        else activity.showErrorMessage()
    }
}

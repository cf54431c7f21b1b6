/*
 * Small helpers: whether every requested runtime permission is granted, and scrolling a list back
 * to its first row.
 */
package com.taltator.flitrack.vts.extra

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

object Utils {

    /**
     * An empty array gives true, since "all" holds for no elements.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun resetScroll(context: Context, list: RecyclerView) {
        list.scrollToPosition(0)
    }
}

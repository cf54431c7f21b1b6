package com.taltator.flitrack.vts.main

import android.text.InputFilter
import android.text.Spanned
import com.taltator.flitrack.vts.extra.ExtraKeys

object BlockCharacterFilter : InputFilter {

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): String? {
        // Each inserted character is checked: the text comes back without the blocked ones, and
        // null keeps it as typed when it has none.
        val inserted = source?.subSequence(start, end) ?: return null
        return if (inserted.any { ExtraKeys.blockCharacterSet.contains(it) }) inserted.filterNot { ExtraKeys.blockCharacterSet.contains(it) }.toString() else null
    }
}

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
        // Returning an empty string drops the inserted text; null keeps it as typed.
        return if (source != null && ExtraKeys.blockCharacterSet.contains("" + source)) "" else null
    }
}

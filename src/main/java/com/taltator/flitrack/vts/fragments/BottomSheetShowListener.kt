/*
 * Makes a bottom sheet dialog open fully expanded: once it is shown, it finds the sheet's frame by
 * the Material design_bottom_sheet id and switches that frame's behaviour to the expanded state.
 */
package com.taltator.flitrack.vts.fragments

import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.taltator.eagleeyetrackingsolutions.vts.R

object BottomSheetShowListener : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        val d = dialogInterface as BottomSheetDialog
        val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behaviour = BottomSheetBehavior.from(bottomSheet!!)
        behaviour.state = BottomSheetBehavior.STATE_EXPANDED
    }

}

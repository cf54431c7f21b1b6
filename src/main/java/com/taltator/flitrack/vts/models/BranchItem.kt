/*
 * A branch from the server; AddDeviceActivity maps its id and name to spinner choices.
 */
package com.taltator.flitrack.vts.models

class BranchItem(var branchId: Int = 0, var branchName: String = "", var isChecked: Boolean = false)

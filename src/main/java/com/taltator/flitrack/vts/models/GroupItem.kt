/*
 * A group choice: its id, its name and whether it is ticked.
 */
package com.taltator.flitrack.vts.models

class GroupItem(var groupId: Int = 0, var groupName: String = "", var isChecked: Boolean = false)

/*
 * A project choice: its string id and the name shown for it.
 */
package com.taltator.flitrack.vts.models

class ProjectFilterItem(var projectId: String = "", var projectName: String = "")

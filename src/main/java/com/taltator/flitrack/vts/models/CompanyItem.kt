/*
 * A company from the server; AddDeviceActivity maps its id and name to spinner choices.
 */
package com.taltator.flitrack.vts.models

class CompanyItem(var companyId: Int = 0, var companyName: String = "", var isChecked: Boolean = false)

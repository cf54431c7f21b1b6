/*
 * A time zone choice: its numeric value and the name shown.
 */
package com.taltator.flitrack.vts.models

class TimeZoneBean(var timezoneValue: Int = 0, var timezoneName: String = "")

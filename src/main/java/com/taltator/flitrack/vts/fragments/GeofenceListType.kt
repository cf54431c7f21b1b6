/*
 * Keeps the full generic type ArrayList of GeofenceDataBean so Gson can turn JSON into that list,
 * since a plain class literal would lose the element type.
 */
package com.taltator.flitrack.vts.fragments

import com.taltator.flitrack.vts.models.GeofenceDataBean
import java.util.ArrayList
import com.google.gson.reflect.TypeToken

class GeofenceListType internal constructor() : TypeToken<ArrayList<GeofenceDataBean>>()

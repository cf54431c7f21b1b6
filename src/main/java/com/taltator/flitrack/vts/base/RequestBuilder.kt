package com.taltator.flitrack.vts.base

/** The fields of a request, by name, in the order given. */
object RequestBuilder {

    fun buildRequestMap(vararg fields: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*fields)
}

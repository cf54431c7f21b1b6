/*
 * Both build and buildRequestMap turn key-value pairs into one request map.
 */
package com.taltator.flitrack.vts.network

/** The fields of a request that posts a map; fields without a value are left out. */
object RequestBuilder {

    /**
     * A repeated key keeps its last non-null value.
     */
    fun buildRequestMap(vararg params: Pair<String, Any?>): Map<String, Any> =
        params.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

    fun build(vararg params: Pair<String, Any?>): Map<String, Any> = buildRequestMap(*params)
}

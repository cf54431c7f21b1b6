/*
 * Success carries data of any type; Error carries Nothing, so it fits a Resource of any type.
 */
package com.taltator.flitrack.vts.base

/** The outcome of a request that a view model hands to its screen: the data, or the error. */
sealed class Resource<out T> {
    class Success<out T>(val data: T) : Resource<T>()
    class Error(val exception: Throwable) : Resource<Nothing>()
}

/*
 * Any code may read or replace the value; it starts null.
 */
package com.taltator.flitrack.vts.network;

/** A response kept for the screens that share it; dropped when they go away. */
public class ResponseCache {
    public static Object cachedData;
}

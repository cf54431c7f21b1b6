package com.taltator.eagleeyetrackingsolutions.vts;

/** The build's constants that the code reads. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.taltator.eagleeyetrackingsolutions.vts";
    /** Addresses of positions are resolved on the device rather than taken as sent. */
    public static final boolean GET_GOOGLE_ADDRESS = true;
}

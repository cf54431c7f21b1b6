/*
 * Shared constant keys that screens put into and read from intents and arguments, plus static sets
 * that hold the login's granted ids for the whole process.
 */
package com.taltator.flitrack.vts.extra;

import java.util.HashSet;
import java.util.Set;

/** Keys of intent extras and arguments, and the session's feature lists. */
public class ExtraKeys {

    public static final String EXPIRY_FILTER = "expiryFilter";
    /** Flag names of a trip's first and last point. */
    public static final String FLAG_START = "start";
    /**
     * ImageHelper.getFlagIcon compares these case-insensitively, and any name other than
     * FLAG_START gets the end flag.
     */
    public static final String FLAG_END = "end";
    /** Where a playback is asked from, as the server takes it. */
    public static final String FROM_ADVANCE_TRACKING = "advanceTracking";
    public static final String FROM_TRIP_DETAIL = "tripDetail";
    public static final String IS_FROM_TRIP_DETAIL = "isFromTripDetail";
    public static final String VEHICLE_MODE = "vehicleMode";
    public static final String SPEED_UNIT = "speedUnit";
    public static final String IS_SUB_USER = "isSubUser";
    public static final String OBJECT_ID = "objectId";
    public static final String OBJECT_NAME = "objectName";
    public static final String PORT_ID = "portId";
    public static final String TEMPERATURE_DETAIL_ITEM = "temperatureDetailItem";
    public static final String TEMPERATURE_SUMMARY_ITEM = "temperatureSummaryItem";
    public static final String FROM_DATE = "fromDate";
    public static final String TO_DATE = "toDate";

    /** The ids of the features, screens and permissions the login grants. */
    public static final Set<String> featureIds = new HashSet<>();
    /**
     * The same set object as featureIds under a second name, so adding to either shows in both.
     */
    public static final Set<String> allowedIds = featureIds;
    /**
     * Plain HashSets without synchronization, shared by every caller in the process.
     */
    public static final Set<String> screenIds = new HashSet<>();
    public static final Set<String> permissions = new HashSet<>();

    /** Characters the forms drop, because the server refuses them. */
    public static String blockCharacterSet = "~#^|$%&*!\\\"'<>";
}

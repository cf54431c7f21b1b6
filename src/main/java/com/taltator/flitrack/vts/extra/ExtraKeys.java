package com.taltator.flitrack.vts.extra;

/** Keys of intent extras and arguments, and the session's feature lists. */
public class ExtraKeys {

    /** Characters the forms drop, because the server refuses them. */
    public static String blockCharacterSet = "~#^|$%&*!\\\"'<>";
}

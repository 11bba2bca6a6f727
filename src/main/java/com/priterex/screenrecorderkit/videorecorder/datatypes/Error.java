/*
 * Each constant's value is its own name, so a code a callback receives can be compared with these
 * fields or logged as it is.
 */
package com.priterex.screenrecorderkit.videorecorder.datatypes;

/**
 * Error codes handed to the listeners as Strings.
 */
public class Error {
    public static final String UNKNOWN = "UNKNOWN";
    public static final String API_UNAVAILABLE = "API_UNAVAILABLE";
    public static final String PERMISSION_UNAVAILABLE = "PERMISSION_UNAVAILABLE";
    public static final String RECORDING_IN_PROGRESS = "RECORDING_IN_PROGRESS";
    public static final String ACTIVE_RECORDING_UNAVAILABLE = "ACTIVE_RECORDING_UNAVAILABLE";
}

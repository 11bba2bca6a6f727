/*
 * Receives the file path once a finished recording can be opened, saved or shared.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IRecordingAvailabilityListener {
    void OnAvailable(String path);
}

/*
 * Result of saving a recording: the saved copy's path, or an error code and message.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface ISaveRecordingListener {
    void OnSaveSuccess(String path);

    void OnSaveFailed(String errorCode, String errorMessage);
}

/*
 * Each command has one success callback and one failure callback, and the failure carries an Error
 * code and message. After a successful stop, onRecordingAvailable follows with the output path.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

/**
 * How the recording service reports the outcome of each command.
 */
public interface IVideoRecorderListener {
    void onStartRecordingSuccess();

    void onStartRecordingFailed(String errorCode, String errorMessage);

    void onPauseRecordingSuccess();

    void onPauseRecordingFailed(String errorCode, String errorMessage);

    void onResumeRecordingSuccess();

    void onResumeRecordingFailed(String errorCode, String errorMessage);

    void onStopRecordingSuccess();

    void onStopRecordingFailed(String errorCode, String errorMessage);

    void onDiscardRecordingSuccess();

    void onDiscardRecordingFailed(String errorCode, String errorMessage);

    /**
     * ScreenRecordingService passes the local output file path here, right after
     * onStopRecordingSuccess.
     */
    void onRecordingAvailable(String recordingUrl);

    void onRecordingFailed(String errorCode, String errorMessage);
}

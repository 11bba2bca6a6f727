/*
 * Public recording API used in this order: check canRecord, prepare (microphone permission and
 * screen-capture consent), then start, optionally pause and resume, and stop or discard. After a
 * stop, the recording can be opened, saved or shared until flush forgets it. Each command answers
 * through its own listener. State changes, errors and availability go to the three listeners set
 * through the setters.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IScreenRecorder {
    boolean canRecord();

    void prepareRecording(IActionCompleteListener listener);

    void startRecording(IActionCompleteListener listener);

    void pauseRecording(IActionCompleteListener listener);

    void resumeRecording(IActionCompleteListener listener);

    void stopRecording(IActionCompleteListener listener);

    void discardRecording(IActionCompleteListener listener);

    boolean isRecording();

    void openRecording(IActionCompleteListener listener);

    void saveRecording(String videoName, ISaveRecordingListener listener);

    void shareRecording(String message, String subject, IActionCompleteListener listener);

    void flush();

    void setAvailabilityListener(IRecordingAvailabilityListener listener);

    void setOnErrorListener(IRecorderErrorListener listener);

    void setStateChangeListener(IRecorderStateChangeListener listener);
}

/*
 * ScreenRecordingService calls this when a recording starts and when its task ends.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IServiceTaskStatusListener {
    void onServiceTaskStarted();

    void onServiceTaskEnded();
}

/*
 * One callback for each RecorderState value, heard once each time the state changes.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IRecorderStateChangeListener {
    void OnPrepare();

    void OnRecord();

    void OnPause();

    void OnStop();

    void OnInvalid();
}

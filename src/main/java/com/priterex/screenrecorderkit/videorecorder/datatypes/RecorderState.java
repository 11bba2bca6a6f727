/*
 * Five states, named like the five IRecorderStateChangeListener callbacks.
 */
package com.priterex.screenrecorderkit.videorecorder.datatypes;

public enum RecorderState {
    Invalid,
    Prepare,
    Record,
    Pause,
    Stop
}

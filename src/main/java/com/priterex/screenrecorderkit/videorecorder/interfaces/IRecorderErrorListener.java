/*
 * Receives recorder errors as an Error code plus a message.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IRecorderErrorListener {
    void OnError(String errorCode, String errorMessage);
}

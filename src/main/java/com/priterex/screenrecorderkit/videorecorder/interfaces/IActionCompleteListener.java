/*
 * Result of one recorder command: success, or an Error code with a message.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IActionCompleteListener {
    void OnSuccess();

    void OnFailure(String errorCode, String errorMessage);
}

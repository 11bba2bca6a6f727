/*
 * Result of the screen-capture consent request: the granted result Intent, which carries the
 * projection token, or an error code and message.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

import android.content.Intent;

public interface IScreenRecorderPermissionRequestCallback {
    void onScreenRecordingPermissionGranted(Intent permissionResult);

    void onScreenRecordingPermissionDenied(String errorCode, String errorMessage);
}

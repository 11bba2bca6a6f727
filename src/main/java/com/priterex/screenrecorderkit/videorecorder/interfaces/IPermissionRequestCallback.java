/*
 * Passed on by Helper.requestPermission: the runtime permission was granted or denied.
 */
package com.priterex.screenrecorderkit.videorecorder.interfaces;

public interface IPermissionRequestCallback {
    void onPermissionGrant();

    void onPermissionDeny();
}

package com.priterex.screenrecorderkit.videorecorder.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MediaProjectionUtility {
    /**
     * From Android 14, for apps that target it, a screen-capture consent serves one capture session
     * only, so a stored one can't start another.
     */
    public static boolean isTokenReusable(Context context, Intent permissionResult) {
        if (permissionResult == null) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}

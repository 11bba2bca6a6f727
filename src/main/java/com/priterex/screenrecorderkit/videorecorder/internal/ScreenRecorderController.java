/*
 * Runs a screen recording inside ScreenRecordingService for a caller that already holds the screen
 * capture consent Intent. startRecording stores that Intent and binds the service, starting it in
 * the foreground first on Android Q and later. When the connection arrives, the service gets the
 * listeners and starts recording into a file named after the current time. Stop, discard, pause
 * and resume go to the bound service, or report a failure to the listener when none is bound yet.
 * The service reports back through IServiceTaskStatusListener, and the end of its task unbinds.
 * mService is set only between connection and unbind or disconnect.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

public class ScreenRecorderController implements IServiceTaskStatusListener {

    private final String TAG = "RecorderController";
    private Context mContext;
    private VideoRecorderSettings mSettings;
    private IVideoRecorderListener mListener;
    private ScreenRecordingService mService;
    /**
     * Kept until the asynchronous bind completes, because the recording starts only in
     * onServiceConnected.
     */
    private Intent mCapturePermissionResult;
    private String mRecordingPath;

    public ScreenRecorderController(Context context, VideoRecorderSettings settings, IVideoRecorderListener listener) {
        this.mContext = context;
        this.mSettings = settings;
        this.mListener = listener;
    }

    private void bindService() {
        Log.d(TAG, "Binding recording service...");
        Intent intent = new Intent(mContext, ScreenRecordingService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        Log.d(TAG, "Unbinding recording service...");
        // Called only from onServiceTaskEnded once mService is set, so unbinding happens only
        // while bound.
        mContext.unbindService(connection);
        mService = null;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "On recording service connected!");
            ScreenRecordingService.ScreenRecordingServiceBinder binder = (ScreenRecordingService.ScreenRecordingServiceBinder) iBinder;
            mService = binder.getService();

            // The file name is the current time in milliseconds plus ".mp4", placed under the
            // recordings folder.
            String fileName = System.currentTimeMillis() + ".mp4";
            String filePath = Helper.getRecordingsFolder(mContext, false) + "/" + fileName;
            // Listeners are set before startRecording so the recording's first callbacks already
            // reach both the caller and this controller.
            mService.setListeners(mListener, ScreenRecorderController.this);
            // The result code is fixed to RESULT_OK, so startRecording must be given the data of
            // an accepted capture request.
            mService.startRecording(Activity.RESULT_OK, mSettings, mCapturePermissionResult, filePath);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "On recording service disconnected!");
            // After an unexpected disconnect, later commands fall into their no-service branches.
            mService = null;
        }
    };

    public void startRecording(Intent data) {
        // On Android Q and later the service is started as a foreground service before binding; on
        // older versions it is only bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent service = new Intent(mContext, ScreenRecordingService.class);
            mContext.startForegroundService(service);
        }

        mCapturePermissionResult = data;
        bindService();
    }

    /**
     * Only works once the service has connected; before that, the call is reported to the listener
     * as a failure.
     */
    public void stopRecording ()
    {
        if (mService != null) {
            mService.stopRecording();
        } else {
            Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");
            if (mListener != null) {
                mListener.onRecordingFailed(Error.UNKNOWN, "Screen recording service is null. This means you don't have any active recording yet!");
            }
        }
    }

    public void discardRecording ()
    {
        if (mService != null) {
            mService.discardRecording();
        } else {
            Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");
            if (mListener != null) {
                mListener.onRecordingFailed(Error.UNKNOWN, "Screen recording service is null. This means you don't have any active recording yet!");
            }
        }
    }

    public void pauseRecording() {
        if (mService != null) {
            mService.pauseRecording();
        } else {
            if (mListener != null) {
                mListener.onRecordingFailed(Error.UNKNOWN, "Recording service unavailable");
            }
        }
    }

    public void resumeRecording() {
        if (mService != null) {
            mService.resumeRecording();
        } else {
            if (mListener != null) {
                mListener.onRecordingFailed(Error.UNKNOWN, "Recording service unavailable");
            }
        }
    }

    /**
     * Unlike the other commands, flush does nothing and reports nothing when no service is bound.
     */
    public void flush () {
        if (mService != null) {
            mService.flush();
        }
    }

    @Override
    public void onServiceTaskStarted() {
        Log.d(TAG, "Service Task Started!");
    }

    /**
     * The null check keeps an end notice that comes after a disconnect or an earlier unbind from
     * unbinding again.
     */
    @Override
    public void onServiceTaskEnded() {
        Log.d(TAG, "Service Task ended!");
        if (mService != null)
        {
            Log.d(TAG, "Recording service ended");
            unbindService();
        }
    }
}

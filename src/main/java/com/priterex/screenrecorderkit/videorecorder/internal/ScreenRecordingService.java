/*
 * A client binds the service, gets the instance from the binder and calls setListeners before any
 * command, because every outcome is reported through those listeners without a null check.
 * startRecording goes to the foreground, turns the consent result into a MediaProjection, prepares
 * a MediaRecorder sized by RecorderProfile, and mirrors the screen into the recorder's surface
 * through a VirtualDisplay. stopRecording and discardRecording both go through stopAndRelease.
 * release tears down the display, the recorder and the projection in that order. mFilePath
 * outlives the recording until discard or flush clears it. Pause and resume act only on the
 * recorder and need Android N.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderProfile;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IServiceTaskStatusListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.File;
import java.io.IOException;

/**
 * Records the screen through MediaProjection, a VirtualDisplay and MediaRecorder into an .mp4.
 * Each command reports to the IVideoRecorderListener; when a recording's task is over the service
 * leaves the foreground, stops itself and tells the IServiceTaskStatusListener.
 */
public class ScreenRecordingService extends Service {

    private static final String TAG = "ScreenRecordingService";
    /**
     * Notification channel id; createNotification creates the channel on Android O and later.
     */
    private static final String CHANNEL_ID = "screen_recording";
    private static final int NOTIFICATION_ID = 1113;

    private final IBinder mBinder = new ScreenRecordingServiceBinder();
    /**
     * Set by setListeners; every command reports its success or failure here.
     */
    private IVideoRecorderListener mListener;
    /**
     * Told by startRecording when a recording begins and by endTask when the service stops.
     */
    private IServiceTaskStatusListener mTaskListener;
    private MediaProjection mMediaProjection;
    /**
     * Kept so release can unregister it. Because release clears mRecording first, a callback that
     * arrives during teardown does not call stopRecording a second time.
     */
    private MediaProjection.Callback mProjectionCallback;
    private VirtualDisplay mVirtualDisplay;
    private MediaRecorder mMediaRecorder;
    /**
     * Output path of the current or last recording. It stays set after stop so the path can be
     * reported and used later; discard and flush clear it.
     */
    private String mFilePath;
    /**
     * True from a successful start until release; the projection callback checks it before
     * stopping.
     */
    private boolean mRecording;

    /**
     * onBind returns this binder, so a bound client calls the service's methods directly on the
     * instance.
     */
    public class ScreenRecordingServiceBinder extends Binder {
        public ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must be called before any command: the command methods and endTask call these listeners
     * without checking for null.
     */
    public void setListeners(IVideoRecorderListener listener, IServiceTaskStatusListener taskListener) {
        mListener = listener;
        mTaskListener = taskListener;
    }

    /**
     * resultCode and data are the consent dialog's result, and filePath is where the .mp4 is
     * written. Any failure from the foreground step through recorder start is caught. Whatever was
     * created is released, failure is reported, and the task ends; success is reported only if
     * nothing threw.
     */
    public void startRecording(int resultCode, VideoRecorderSettings settings, Intent data, String filePath) {
        mFilePath = filePath;
        try {
            // Android Q and later capture only from a foreground service of the media projection
            // type, so it is in the foreground before the projection is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // getMediaProjection gives null when resultCode and data are not a valid consent, such
            // as a cancelled dialog. The throw below sends that case to the catch.
            mMediaProjection = manager.getMediaProjection(resultCode, data);
            if (mMediaProjection == null) {
                throw new IllegalStateException("Screen capture permission is not valid");
            }
            // Resolves the quality and the bit rate factor into width, height, bit rate and frame
            // rate. The same width and height size both the encoder and the virtual display.
            RecorderProfile profile = RecorderProfile.getRecorderProfile(this, settings.videoQuality, settings.bitRateFactor);
            Log.d(TAG, "Recording with " + profile);
            // The recorder is prepared before the display is created, because the display renders
            // into getSurface, which exists only after prepare.
            mMediaRecorder = createRecorder(settings, profile, filePath);

            mProjectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // The system or the user ended the capture: the recording ends as with stop.
                    if (mRecording) {
                        stopRecording();
                    }
                }
            };
            // Registered before createVirtualDisplay, since apps targeting Android 14 must
            // register a callback first. The main-looper Handler delivers onStop on the main
            // thread.
            mMediaProjection.registerCallback(mProjectionCallback, new Handler(Looper.getMainLooper()));
            // Mirrors the screen, at the screen's density, into the recorder's input surface at
            // the profile's size.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG, profile.width, profile.height,
                    getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mMediaRecorder.getSurface(), null, null);
            // Encoding starts only after frames have a route into the surface. mRecording is set
            // after start, so a failed start leaves it false.
            mMediaRecorder.start();
            mRecording = true;
        } catch (Exception e) {
            Log.e(TAG, "Starting the recording failed", e);
            // Frees only what was created before the failure, because release checks each part for
            // null.
            release();
            mListener.onStartRecordingFailed(Error.UNKNOWN, e.getMessage());
            endTask();
            return;
        }
        mListener.onStartRecordingSuccess();
        mTaskListener.onServiceTaskStarted();
    }

    /**
     * Called by clients and by the projection callback. The task ends whether or not the stop
     * succeeds. On success, onRecordingAvailable follows onStopRecordingSuccess with the path.
     */
    public void stopRecording() {
        try {
            // MediaRecorder.stop throws when no valid data was recorded; stopAndRelease still
            // releases everything, then the failure is reported.
            stopAndRelease();
        } catch (Exception e) {
            Log.e(TAG, "Stopping the recording failed", e);
            mListener.onStopRecordingFailed(Error.UNKNOWN, e.getMessage());
            endTask();
            return;
        }
        mListener.onStopRecordingSuccess();
        mListener.onRecordingAvailable(mFilePath);
        endTask();
    }

    /**
     * Pause keeps the recorder, display and projection alive, so the service stays in the
     * foreground and the task goes on.
     */
    public void pauseRecording() {
        // MediaRecorder.pause and resume exist only from API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mListener.onPauseRecordingFailed(Error.API_UNAVAILABLE, "Pause needs Android N or later");
            return;
        }
        try {
            // Any exception, such as pausing a recorder that isn't recording, is reported as
            // UNKNOWN, and the task continues.
            mMediaRecorder.pause();
        } catch (Exception e) {
            mListener.onPauseRecordingFailed(Error.UNKNOWN, e.getMessage());
            return;
        }
        mListener.onPauseRecordingSuccess();
    }

    public void resumeRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mListener.onResumeRecordingFailed(Error.API_UNAVAILABLE, "Resume needs Android N or later");
            return;
        }
        try {
            // Failures are handled as in pauseRecording: reported as UNKNOWN, with no release and
            // no end of task.
            mMediaRecorder.resume();
        } catch (Exception e) {
            mListener.onResumeRecordingFailed(Error.UNKNOWN, e.getMessage());
            return;
        }
        mListener.onResumeRecordingSuccess();
    }

    /**
     * Stops like stopRecording, then deletes the output; a file that doesn't exist counts as
     * deleted. mFilePath is cleared only after the delete succeeds, so a failed delete leaves the
     * path set and is reported as UNKNOWN.
     */
    public void discardRecording() {
        try {
            stopAndRelease();
            File file = new File(mFilePath);
            if (file.exists() && !file.delete()) {
                throw new IOException("Could not delete " + mFilePath);
            }
            mFilePath = null;
        } catch (Exception e) {
            Log.e(TAG, "Discarding the recording failed", e);
            mListener.onDiscardRecordingFailed(Error.UNKNOWN, e.getMessage());
            endTask();
            return;
        }
        mListener.onDiscardRecordingSuccess();
        endTask();
    }

    /**
     * Forgets the last recording's path without deleting the file.
     */
    public void flush() {
        mFilePath = null;
    }

    /**
     * The setter order follows MediaRecorder's rules: sources before the output format, the format
     * before the file, size and encoders, and all of these before prepare. Audio is added only
     * when the settings enable the microphone and RECORD_AUDIO is held, so a missing permission
     * gives a video without sound rather than an error.
     */
    private MediaRecorder createRecorder(VideoRecorderSettings settings, RecorderProfile profile, String filePath) throws IOException {
        boolean withAudio = settings.enableMicrophone && Helper.hasPermissions(this, Manifest.permission.RECORD_AUDIO);
        MediaRecorder recorder = new MediaRecorder();
        if (withAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        // The SURFACE source takes frames from getSurface, which the virtual display feeds.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(filePath);
        recorder.setVideoSize(profile.width, profile.height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (withAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        recorder.setVideoEncodingBitRate(profile.videoBitRate);
        recorder.setVideoFrameRate(profile.videoFrameRate);
        recorder.prepare();
        return recorder;
    }

    private Notification createNotification() {
        Notification.Builder builder;
        // From Android O a notification needs a channel. Low importance makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle(Helper.getApplicationName(this))
                .setContentText("Recording the screen")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .build();
    }

    /**
     * release runs even when stop throws, so a failed stop still frees the encoder, the display
     * and the projection.
     */
    private void stopAndRelease() {
        try {
            mMediaRecorder.stop();
        } finally {
            release();
        }
    }

    /**
     * Clears mRecording first, then releases in dependency order: the display that writes into the
     * recorder's surface, then the recorder, then the projection. Each part is checked for null
     * and then set to null, so a second call, or a call after a partial start, skips what is
     * already gone.
     */
    private void release() {
        mRecording = false;
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mMediaProjection != null) {
            if (mProjectionCallback != null) {
                mMediaProjection.unregisterCallback(mProjectionCallback);
            }
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /**
     * stopForeground(true) removes the notification. stopSelf ends the service, although a bound
     * service lives on until it is unbound. The task listener is told last.
     */
    private void endTask() {
        stopForeground(true);
        stopSelf();
        mTaskListener.onServiceTaskEnded();
    }
}

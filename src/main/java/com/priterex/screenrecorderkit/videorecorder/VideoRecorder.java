/*
 * Exposes one process-wide screen recorder that tracks a RecorderState and turns the asynchronous
 * results of a ScreenRecorderController into answers for per-call listeners. Public actions store
 * their listener, check the current state, and either answer at once or forward to the controller.
 * The controller reports back through the on... callbacks, which update the state where needed,
 * notify the stored listener and pass failures on to the general error listener. Preparation runs
 * the runtime permission request and then the screen-capture consent, and keeps the consent Intent
 * for startRecording. Once a recording path has been reported, the recording can be opened, shared
 * or copied into the device gallery.
 */
package com.priterex.screenrecorderkit.videorecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderState;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IActionCompleteListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderErrorListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecorderStateChangeListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IRecordingAvailabilityListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.ISaveRecordingListener;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorder;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.screenrecorderkit.videorecorder.interfaces.IVideoRecorderListener;
import com.priterex.screenrecorderkit.videorecorder.internal.MediaProjectionUtility;
import com.priterex.screenrecorderkit.videorecorder.internal.PermissionRequestFragment;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecorderController;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecorderPermissionFragment;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Implements both the public recorder interface and the listener interface that the controller
 * calls, so a single object holds the state, the recording path and every stored listener.
 */
public class VideoRecorder implements IScreenRecorder, IVideoRecorderListener {
    /**
     * Set by the first getInstance call and never reset in this class.
     */
    private static VideoRecorder INSTANCE = null;
    /**
     * Besides permissions and the content resolver, this context is cast to Activity when opening
     * a recording and when asking for screen-capture consent, so those paths need an Activity.
     */
    private Context mContext;
    private VideoRecorderSettings mSettings;
    /**
     * Path of the last recording as reported by onRecordingAvailable. A null value makes open,
     * share and save fail at once, and flush sets it back to null.
     */
    private String mRecordingPath;
    private ScreenRecorderController screenRecorderController;
    /**
     * Consent result from the screen-capture prompt. flush does not clear it, so a later prepare
     * can reuse it while the token is still usable.
     */
    private Intent screenRecordingPermissionIntentData;
    private static String TAG = VideoRecorder.class.getSimpleName();
    /**
     * Callers waiting on a prepare that is still running. Only the first one starts the permission
     * flow; all of them are answered together and the list is then cleared.
     */
    private ArrayList<IActionCompleteListener> prepareListeners = new ArrayList<IActionCompleteListener>();
    /**
     * Starts as Invalid. It becomes Prepare after consent, Record on start or resume, Pause, Stop,
     * and Invalid again on flush or discard.
     */
    private RecorderState mState = RecorderState.Invalid;
    /**
     * Each action listener holds only the latest caller, so a second call made before the
     * controller answers replaces the first caller's listener.
     */
    private IActionCompleteListener mStopListener;
    private IActionCompleteListener mStartListener;
    private IActionCompleteListener mPauseListener;
    private IActionCompleteListener mResumeListener;
    private IActionCompleteListener mDiscardListener;
    private IRecorderStateChangeListener mStateChangeListener;
    private IRecorderErrorListener mErrorListener;
    private IRecordingAvailabilityListener mAvailabilityListener;

    /**
     * Private so that instances come only from getInstance. The controller receives this object as
     * its listener, which is how its results reach the on... methods below.
     */
    private VideoRecorder(Context context, VideoRecorderSettings settings) {
        mContext = context;
        mSettings = settings;
        screenRecorderController = new ScreenRecorderController(context, settings, this);
    }

    /**
     * Later calls return the existing instance unchanged and ignore their context and settings, so
     * settings cannot be swapped through this method.
     */
    public static VideoRecorder getInstance(Context context, VideoRecorderSettings settings) {
        if (INSTANCE == null) {
            INSTANCE = new VideoRecorder(context, settings);
        }
        return INSTANCE;
    }

    @Override
    public boolean canRecord() {
        // Needs API 21 (Lollipop) or newer; below that, prepareRecording fails with
        // API_UNAVAILABLE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void discardRecording(IActionCompleteListener listener) {
        // Only the Record or Pause state can be discarded. In any other state the listener is
        // answered at once and is not stored.
        if (isRecordingOrPaused() == false) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }
        if (screenRecorderController != null) {
            // Stored before the call so that the controller's success or failure callback can
            // reach this caller.
            mDiscardListener = listener;
            screenRecorderController.discardRecording();
        }
    }

    @Override
    public void flush() {
        // Sets the state to Invalid, which fires OnInvalid only if the state was different. The
        // stored consent Intent is kept.
        screenRecorderController.flush();
        mRecordingPath = null;
        setState(RecorderState.Invalid);
    }

    @Override
    public boolean isRecording() {
        return (mState == RecorderState.Record);
    }

    /**
     * True from onRecordingAvailable until the next flush.
     */
    public boolean isRecordingAvailable() {
        return (mRecordingPath != null);
    }

    /**
     * Pause counts as an active recording in the checks made by start, stop, discard and prepare.
     */
    public boolean isRecordingOrPaused() {
        return (isRecording() || mState == RecorderState.Pause);
    }

    @Override
    public void onDiscardRecordingFailed(String errorCode, String errorMessage) {
        // A failed discard still leaves the recorder Invalid. Both the discard listener and the
        // general error listener are then told of the failure.
        setState(RecorderState.Invalid);
        if (mDiscardListener != null) {
            mDiscardListener.OnFailure(errorCode, errorMessage);
        }
        onRecordingFailed(errorCode, errorMessage);
    }

    @Override
    public void onDiscardRecordingSuccess() {
        // Goes back to Invalid but leaves mRecordingPath as it is; only flush clears that path.
        setState(RecorderState.Invalid);
        if (mDiscardListener != null) {
            mDiscardListener.OnSuccess();
        }
    }

    @Override
    public void onPauseRecordingFailed(String errorCode, String errorMessage) {
        // The state is left unchanged when a pause fails.
        if (mPauseListener != null) {
            mPauseListener.OnFailure(errorCode, errorMessage);
        }
        onRecordingFailed(errorCode, errorMessage);
    }

    @Override
    public void onPauseRecordingSuccess() {
        setState(RecorderState.Pause);
        if (mPauseListener != null) {
            mPauseListener.OnSuccess();
        }
    }

    @Override
    public void onRecordingAvailable(String recordingUrl) {
        // The path is stored before notifying, so the availability listener can already open,
        // share or save the recording from inside its callback.
        mRecordingPath = recordingUrl;
        if (mAvailabilityListener != null) {
            mAvailabilityListener.OnAvailable(recordingUrl);
        }
    }

    @Override
    public void onRecordingFailed(String errorCode, String errorMessage) {
        if (mErrorListener != null) {
            mErrorListener.OnError(errorCode, errorMessage);
        }
    }

    @Override
    public void onResumeRecordingFailed(String errorCode, String errorMessage) {
        if (mResumeListener != null) {
            mResumeListener.OnFailure(errorCode, errorMessage);
        }
        onRecordingFailed(errorCode, errorMessage);
    }

    @Override
    public void onResumeRecordingSuccess() {
        setState(RecorderState.Record);
        if (mResumeListener != null) {
            mResumeListener.OnSuccess();
        }
    }

    @Override
    public void onStartRecordingFailed(String errorCode, String errorMessage) {
        if (mStartListener != null) {
            mStartListener.OnFailure(errorCode, errorMessage);
        }
        onRecordingFailed(errorCode, errorMessage);
    }

    @Override
    public void onStartRecordingSuccess() {
        setState(RecorderState.Record);
        if (mStartListener != null) {
            mStartListener.OnSuccess();
        }
    }

    @Override
    public void onStopRecordingFailed(String errorCode, String errorMessage) {
        // Moves to Stop even when stopping fails, so the recorder no longer counts as recording
        // and a later start goes through prepare.
        setState(RecorderState.Stop);
        if (mStopListener != null) {
            mStopListener.OnFailure(errorCode, errorMessage);
        }
        onRecordingFailed(errorCode, errorMessage);
    }

    @Override
    public void onStopRecordingSuccess() {
        setState(RecorderState.Stop);
        if (mStopListener != null) {
            mStopListener.OnSuccess();
        }
    }

    @Override
    public void openRecording(final IActionCompleteListener listener) {
        // Builds a FileProvider content URI so that a viewer app can read the file, then starts
        // the viewer on the UI thread.
        if (mRecordingPath == null) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No active recording available");
            return;
        }

        File recordingFile = new File(mRecordingPath);
        // getUriForFile throws if the file lies outside the paths configured for this provider
        // authority.
        Uri videoUri = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthoityName(mContext), recordingFile);


        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/mp4");
        // Gives the receiving app read access to this one URI only.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks the player to stay open after playback ends.
        intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);
        // OnSuccess is called right after startActivity returns, so it only confirms that the
        // viewer was launched.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                mContext.startActivity(intent);
                listener.OnSuccess();
            }
        };
        ((Activity) mContext).runOnUiThread(task);
    }

    @Override
    public void pauseRecording(IActionCompleteListener listener) {
        // Pausing while already paused succeeds at once through onPauseRecordingSuccess. Because
        // the state does not change, setState fires no state event.
        mPauseListener = listener;
        if (mState == RecorderState.Pause) {
            onPauseRecordingSuccess();
            return;
        }
        // Prepare, Stop and Invalid all fail here without calling the controller.
        if (mState != RecorderState.Record) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }
        screenRecorderController.pauseRecording();
    }

    @Override
    public void prepareRecording(IActionCompleteListener listener) {
        // Recording check
        if (!canRecord()) {
            listener.OnFailure(Error.API_UNAVAILABLE, "Recording api not available");
            return;
        }
        // Stop is allowed, so a finished recording can be followed by a new prepare. The flush
        // inside prepareRecordingInternal then drops the old path.
        if (isRecordingOrPaused()) {
            listener.OnFailure(Error.RECORDING_IN_PROGRESS, "Already recording in process. Stop the current recording to prepare another.");
            return;
        }
        prepareRecordingInternal(listener);
    }

    @Override
    public void resumeRecording(IActionCompleteListener listener) {
        // Works like pause in reverse: Record succeeds at once, Pause is forwarded to the
        // controller, and any other state fails.
        mResumeListener = listener;
        if (!isRecordingOrPaused()) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }
        if (isRecording()) {
            onResumeRecordingSuccess();
            return;
        }
        screenRecorderController.resumeRecording();
    }

    @Override
    public void saveRecording(String videoName, ISaveRecordingListener listener) {
        saveRecordingToGallery(videoName, listener);
    }

    @Override
    public void setAvailabilityListener(IRecordingAvailabilityListener listener) {
        mAvailabilityListener = listener;
    }

    @Override
    public void setOnErrorListener(IRecorderErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void setStateChangeListener(IRecorderStateChangeListener listener) {
        mStateChangeListener = listener;
    }

    @Override
    public void shareRecording(String message, String subject, IActionCompleteListener listener) {
        // OnSuccess follows the Helper call directly, without waiting for any result from the
        // share.
        if (mRecordingPath == null || mRecordingPath.equals("")) {
            listener.OnFailure(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording available");
            return;
        }
        Helper.shareVideo(mContext, mRecordingPath, message, subject);
        listener.OnSuccess();
    }

    public void showMessage(String msg) {
        // Only writes a warning to the log; nothing is shown to the user.
        Log.w(TAG, msg);
    }

    @Override
    public void startRecording(final IActionCompleteListener listener) {
        // Already Record or Pause fails through onStartRecordingFailed, which also reaches the
        // error listener. Prepare starts at once with the stored consent; any other state prepares
        // first.
        mStartListener = listener;
        if (isRecordingOrPaused()) {
            Log.d(TAG, "Already recording in progress!");
            onStartRecordingFailed(Error.RECORDING_IN_PROGRESS, "Already recording in progress");
            return;
        }
        if (mState == RecorderState.Prepare) {
            screenRecorderController.startRecording(screenRecordingPermissionIntentData);
        } else {
            // A prepare failure is passed only to the caller's listener here, not through
            // onStartRecordingFailed.
            prepareRecording(new IActionCompleteListener() {
                @Override
                public void OnSuccess() {
                    // The start result then arrives through onStartRecordingSuccess or
                    // onStartRecordingFailed, both of which use mStartListener set above.
                    screenRecorderController.startRecording(screenRecordingPermissionIntentData);
                }

                @Override
                public void OnFailure(String errorCode, String errorMessage) {
                    listener.OnFailure(errorCode, errorMessage);
                }
            });

        }
    }

    @Override
    public void stopRecording(IActionCompleteListener listener) {
        mStopListener = listener;
        // With no active recording, the failure goes through onStopRecordingFailed. That sets the
        // state to Stop and also notifies the error listener, unlike discard.
        if (isRecordingOrPaused() == false) {
            onStopRecordingFailed(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording in progress");
            return;
        }
        if (screenRecorderController != null) {
            screenRecorderController.stopRecording();
        }
    }

    /**
     * Returns the microphone message only when the microphone is enabled and RECORD_AUDIO is still
     * not granted; otherwise it returns "Unknown".
     */
    private String getPermissionDeniedForRecordingMessage(boolean microphoneEnabled) {
        String msg = "Unknown";
        if (microphoneEnabled && !Helper.hasPermissions(mContext, Manifest.permission.RECORD_AUDIO)) {
            msg = "Micorphone permission is not available.";
        }
        return msg;
    }

    private ArrayList<String> getRequiredPermissions(boolean microphoneEnabled) {
        // Holds RECORD_AUDIO when the microphone is enabled and is empty otherwise. Screen-capture
        // consent is requested separately, after these permissions.
        ArrayList<String> permissions = new ArrayList<String>();
        if (microphoneEnabled) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        return permissions;
    }

    private void notifyPrepareRecordingListeners(String errorCode, String errorMessage) {
        Log.d(TAG, "Notifying prepare recording listeners..." + errorCode);
        if (prepareListeners.size() > 0) {
            for (IActionCompleteListener listener : prepareListeners) {
                // Success is signalled by the null errorCode that the consent-granted path passes
                // in. Any other code gives every waiting listener the same failure.
                if (errorCode == null || errorCode == "") {
                    listener.OnSuccess();
                } else {
                    listener.OnFailure(errorCode, errorMessage);
                }
            }
        }
        // Clearing the list lets the next prepare start a fresh flow, because the size check in
        // prepareRecordingInternal sees 1 again.
        prepareListeners.clear();
    }

    private void prepareRecordingInternal(final IActionCompleteListener listener) {
        // Combines overlapping prepares. The first caller makes the size 1 and runs the flow; a
        // second caller arriving before it ends makes the size 2, starts nothing, and is answered
        // along with the first.
        prepareListeners.add(listener);
        if (prepareListeners.size() == 1) {
            final boolean isMicEnabled = mSettings.enableMicrophone;
            ArrayList<String> permissions = getRequiredPermissions(isMicEnabled);
            // Flushes before permissions are requested, since a stored consent grants at once. This
            // clears the previous recording path and sets the state to Invalid.
            flush();
            PermissionRequestFragment.requestPermissions(mContext, permissions, new IPermissionRequestCallback() {
                @Override
                public void onPermissionDeny() {
                    // The message names the microphone only when that permission is what is
                    // missing.
                    String errMessage = getPermissionDeniedForRecordingMessage(isMicEnabled);
                    notifyPrepareRecordingListeners(Error.PERMISSION_UNAVAILABLE, errMessage);
                }

                @Override
                public void onPermissionGrant() {
                    requestScreenRecordingPermissionFragmentIfRequired(new IScreenRecorderPermissionRequestCallback() {
                        @Override
                        public void onScreenRecordingPermissionDenied(String errorCode, String errorMessage) {
                            notifyPrepareRecordingListeners(Error.PERMISSION_UNAVAILABLE, errorMessage);
                        }

                        @Override
                        public void onScreenRecordingPermissionGranted(Intent permissionResult) {
                            // The state is set directly instead of through setState, so OnPrepare
                            // is not fired here. The Intent stays stored for startRecording and
                            // for later prepares.
                            screenRecordingPermissionIntentData = permissionResult;
                            mState = RecorderState.Prepare;
                            notifyPrepareRecordingListeners(null, null);
                        }
                    });
                }
            });
        }
    }

    private void requestScreenRecordingPermissionFragmentIfRequired(IScreenRecorderPermissionRequestCallback listener) {
        // Reuses the stored consent when MediaProjectionUtility accepts a copy of it. Clones are
        // passed out, so the stored Intent itself is never handed to other code.
        if (screenRecordingPermissionIntentData != null && MediaProjectionUtility.isTokenReusable(mContext, (Intent) screenRecordingPermissionIntentData.clone())) {
            Log.d("ReplayKitManager", "Permission token already exists!");
            if (listener != null) listener.onScreenRecordingPermissionGranted((Intent) screenRecordingPermissionIntentData.clone());

        } else {
            Log.d("ReplayKitManager", "Requesting screen recording permission!");
            // Otherwise shows the system consent prompt through a fragment on the Activity. The
            // callback then receives the new result or a denial.
            ScreenRecorderPermissionFragment.requestScreenRecordingPermissionFragment((Activity) mContext, listener);
        }
    }

    private void saveRecordingToGallery(final String filename, final ISaveRecordingListener listener) {
        // Without a recording path this fails at once. A null or empty name is replaced by the
        // current time in milliseconds as a string.
        if (mRecordingPath == null || mRecordingPath.equals("")) {
            listener.OnSaveFailed(Error.ACTIVE_RECORDING_UNAVAILABLE, "No recording available to save");
            return;
        }
        String fname = filename;
        if (fname == null || fname.equals("")) {
            fname = "" + System.currentTimeMillis();
        }
        final String name = fname;
        // API 29 and later writes through MediaStore. IS_PENDING=1 hides the entry until the
        // finally block sets it to 0; a failed copy deletes the entry first. The file lands under
        // "Movies/" plus the application name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, name);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + Helper.getApplicationName(mContext));
            // Selects the primary shared storage volume.
            Uri collection = MediaStore.Video.Media.getContentUri("external_primary");
            // insert returns the URI of the new row, which the copy below writes into.
            Uri item = mContext.getContentResolver().insert(collection, values);
            try {
                File file = new File(mRecordingPath);
                try (FileInputStream inputStream = new FileInputStream(file);
                     ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(item, "w");
                     FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                    byte[] buf = new byte[2048];
                    int len;
                    // Copies 2048 bytes at a time until read returns -1 at end of file.
                    while ((len = inputStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                // Reports item.getPath(), which is the path part of the content URI and not a file
                // system path.
                listener.OnSaveSuccess(item.getPath());
            } catch (Exception e) {
                listener.OnSaveFailed(Error.UNKNOWN, e.getLocalizedMessage());
                // The entry is deleted after the caller has been told of the failure. The finally
                // block still runs after this catch.
                mContext.getContentResolver().delete(item, null, null);
                e.printStackTrace();
            } finally {
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                mContext.getContentResolver().update(item, values, null, null);
            }

        } else {

            // Below API 29, WRITE_EXTERNAL_STORAGE is requested at runtime. On grant, the file is
            // copied into Helper's recordings folder as name plus ".mp4" and passed to
            // Helper.scanMedia.
            Helper.requestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Need external storage access for saving video to gallery", new IPermissionRequestCallback() {
                @Override
                public void onPermissionDeny() {
                    listener.OnSaveFailed(Error.PERMISSION_UNAVAILABLE, "Need external storage permission for saving video to gallery");
                }

                @Override
                public void onPermissionGrant() {
                    String recordingsFolder = Helper.getRecordingsFolder(mContext, true);
                    File moviesFolder = new File(recordingsFolder);
                    // mkdirs creates any missing folders and does nothing if the folder already
                    // exists.
                    moviesFolder.mkdirs();
                    File sourceFile = new File(mRecordingPath);
                    File targetFile = new File(recordingsFolder + "/" + name + ".mp4");
                    Helper.copyFile(sourceFile, targetFile);
                    Helper.scanMedia(mContext, targetFile.getAbsolutePath());
                    listener.OnSaveSuccess(targetFile.getAbsolutePath());
                }
            });
        }
    }

    /**
     * Stores the new state first, then calls the matching listener method only when the state
     * differs from the previous one, so repeated states stay silent.
     */
    private void setState(RecorderState state) {
        RecorderState prevState = mState;
        mState = state;
        if (state != prevState) {
            if (mStateChangeListener != null) {
                switch (state) {
                    case Prepare:
                        mStateChangeListener.OnPrepare();
                        break;
                    case Record:
                        mStateChangeListener.OnRecord();
                        break;
                    case Stop:
                        mStateChangeListener.OnStop();
                        break;
                    case Pause:
                        mStateChangeListener.OnPause();
                        break;
                    case Invalid:
                        mStateChangeListener.OnInvalid();
                        break;
                    default:
                        // Reached only for a RecorderState value that has no case above.
                        throw new IllegalStateException("Unexpected state!");
                }
            }
        }
    }

}

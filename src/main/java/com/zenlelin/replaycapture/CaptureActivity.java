/*
 * Records the screen of a Unity game to an MP4 file and reports each step back to Unity. A
 * MediaProjection mirrors the display into a virtual display, which draws onto the input surface
 * of a MediaRecorder. Unity first calls setCallback and setupVideo, optionally setFileName, and
 * then startRecording. startRecording checks the storage permission and prepares the recorder. It
 * then reuses the projection, rebuilds it from the stored consent, or asks the user and carries on
 * in onActivityResult. stopRecording and cancelRecording release the display, recorder and
 * projection; openPreview shows VideoPreviewActivity, whose result either deletes the file or
 * triggers a media scan.
 */
package com.zenlelin.replaycapture;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;

public class CaptureActivity extends UnityPlayerActivity
{
	//region Constants
	private static final int REQUEST_ALL_PERMISSIONS = 100;
	/**
	 * Request code of the system screen-capture consent dialog; onActivityResult picks the
	 * projection branch on it.
	 */
	private static final int REQUEST_MEDIA_PROJECTION = 200;
	/**
	 * Request code of the preview started by openPreview; its result either deletes or scans the
	 * recording.
	 */
	private static final int REQUEST_REPLAY_PREVIEW = 400;

	private static String PERMISSIONS_WRITE_EXTERNAL = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static String PERMISSIONS_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
	//endregion

	//region Member Variables
	private static final String STATE_RESULT_CODE = "result_code";
	/**
	 * Bundle keys that keep the capture consent across activity recreation, so startRecording can
	 * skip the dialog.
	 */
	private static final String STATE_RESULT_DATA = "result_data";

	/**
	 * Capture size, bit rate (bits per second) and frame rate are set only by setupVideo and stay
	 * 0 until it runs; initRecorder and createVirtualDisplay both read them.
	 */
	private int screenWidth;
	private int screenHeight;
	private int mBitRate;
	private int mFps;

	/**
	 * Only a RESULT_OK code is ever stored, so a nonzero code with non-null data means the user
	 * already agreed to capture.
	 */
	private int mResultCode;
	private Intent mResultData;
	private DisplayMetrics mDisplayMetrics;

	/**
	 * Set only on API 21 and up, under the public DCIM directory; mFilePath is always this folder
	 * plus "/" plus the name plus ".mp4".
	 */
	private String mAppDir;
	private String mFileName;
	private String mFilePath;

	private MediaProjectionManager mProjectionManager;
	private MediaProjection mMediaProjection;
	private VirtualDisplay mVirtualDisplay;

	private String mGameObject;
	private String mMethodName;
	//endregion

	//region Static Members
	public static MediaRecorder mMediaRecorder;

	/**
	 * Static flags behind the static getters; _isRecording is set in setupVirtualDisplay and
	 * cleared in stopRecording.
	 */
	public static boolean _isAvailable;
	public static boolean _isRecording;
	public static boolean _askPreview;
	//endregion

	//region Code
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// MediaProjection needs API 21; below it the projection fields stay null and _isAvailable
		// tells Unity not to record.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			_isAvailable = true;
			mDisplayMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

			mProjectionManager = (MediaProjectionManager) getSystemService
					(Context.MEDIA_PROJECTION_SERVICE);

			mAppDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
					.getAbsolutePath() + "/GoldenTee";
			mFileName = "Replay";
			mFilePath = mAppDir + "/" + mFileName + ".mp4";
		}
		else
		{
			_isAvailable = false;
		}

		// Restores the consent saved by onSaveInstanceState; without those keys getInt gives 0,
		// which sends startRecording to the dialog.
		if (savedInstanceState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mResultCode = savedInstanceState.getInt(STATE_RESULT_CODE);
			mResultData = savedInstanceState.getParcelable(STATE_RESULT_DATA);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves only once consent exists, so an empty bundle later means no consent.
		if (mResultData != null)
		{
			outState.putInt(STATE_RESULT_CODE, mResultCode);
			outState.putParcelable(STATE_RESULT_DATA, mResultData);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// startRecording has already prepared the recorder before launching the consent intent, so
		// setupVirtualDisplay can start it here.
		if (requestCode == REQUEST_MEDIA_PROJECTION)
		{
			if (resultCode != RESULT_OK)
			{
				LogToUnity("User Canceled");
				// Releases the recorder that startRecording prepared before asking, so a refused
				// dialog leaves nothing open.
				cleanUpRecorder();
				return;
			}

			LogToUnity("Starting Capture");

			mResultCode = resultCode;
			mResultData = data;

			setUpMediaProjection();

			setupVirtualDisplay();
		}
		else if (requestCode == REQUEST_REPLAY_PREVIEW)
		{
			// Discard in the preview returns RESULT_CANCELED, which deletes the recording; delete
			// reports a missing file as false.
			if (resultCode != RESULT_OK)
			{
				File _file = new File(mFilePath);
				try
				{
					boolean deleteResult = _file.delete();
					LogToUnity("Replay Discard returned  " + deleteResult);
				}
				catch (Exception e)
				{
					LogToUnity("Replay Discard Exception " + e.getMessage());
					e.printStackTrace();
				}
				return;
			}

			LogToUnity("Replay Saved");
			refreshGallery(mFilePath);
		}
	}

	//Must be called after granting permission
	private void setUpMediaProjection()
	{
		// Builds the projection from the stored consent; the result is only logged here.
		mMediaProjection = mProjectionManager.getMediaProjection(mResultCode, mResultData);

		if(mMediaProjection == null)
			LogToUnity("Media Projection still null");
		else
			LogToUnity("Media Projection set up");
	}

	/**
	 * Nulling the projection sends the next startRecording to rebuild it from the stored result
	 * code and data.
	 */
	private void tearDownMediaProjection()
	{
		if (mMediaProjection != null) {
			mMediaProjection.stop();
			mMediaProjection = null;
		}
	}

	/**
	 * Needs storage permission; if it is missing, both permissions are requested and
	 * onRequestPermissionsResult calls this method again once storage is granted.
	 */
	public void startRecording()
	{
		LogToUnity("Start Recording called");

		if (!hasPermission(PERMISSIONS_WRITE_EXTERNAL)) {
			requestAllPermission();
			return;
		}

		File _appDir = new File(mAppDir);

		// mkdir creates only the last folder, so a failure here is reported to Unity as "OnDeny".
		if (!_appDir.exists() && !_appDir.mkdir()) {
			LogToUnity("OnDeny");
			return;
		}
		LogToUnity("Has Write Permission");


		try
		{
			LogToUnity("Init Recording");
			// The recorder is prepared before any branch so its surface exists when the virtual
			// display is created.
			initRecorder();

			if(mMediaProjection != null)
			{
				LogToUnity("Media Projection not null");
				setupVirtualDisplay();
				_isRecording = true;
			}
			else if (mResultCode !=0 && mResultData != null)
			{
				setUpMediaProjection();
				LogToUnity("Media Projection");

				setupVirtualDisplay();
				LogToUnity("Virtual Display");
				_isRecording = true;
			}
			else
			{
				LogToUnity("Get Capture Intent");
				// Asynchronous: recording begins later in onActivityResult, not here.
				startActivityForResult(mProjectionManager.createScreenCaptureIntent(),
						REQUEST_MEDIA_PROJECTION);
			}
		}
		catch (IOException e)
		{
			LogToUnity("Init Recording Exception " + e.getMessage());
			// prepare threw, so the half-set-up recorder is released and the next start builds a
			// fresh one.
			mMediaRecorder.release();
			mMediaRecorder = null;
			e.printStackTrace();
		}
	}

	/**
	 * Stops like stopRecording, then deletes the file at the current mFilePath.
	 */
	public void cancelRecording()
	{
		LogToUnity("Cancel Recording");

		stopRecording();

		File _file = new File(mFilePath);

		try
		{
			boolean deleteResult = _file.delete();
			LogToUnity("Replay Discard returned  " + deleteResult);
		}
		catch (Exception e)
		{
			LogToUnity("Replay Discard Exception " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void stopRecording()
	{
		_isRecording = false;

		// A null virtual display means capture never started, so the recorder is left to the next
		// initRecorder or to cleanUpRecorder.
		if (mVirtualDisplay == null) {
			return;
		}

		mVirtualDisplay.release();
		mVirtualDisplay = null;

		LogToUnity("Stop Record");

		try
		{
			// stop() can throw when called in the wrong state, or before any frame was recorded.
			// Catching either lets reset and release still run.
			mMediaRecorder.stop();

		} catch (IllegalStateException e)
		{
			LogToUnity("Stop Caused Illegal State Exception");
		} catch (RuntimeException e)
		{
			LogToUnity("Stop Caused Runtime Exception");
		}
		// reset and release run even when stop threw; nulling lets onPause see that nothing is
		// recording.
		mMediaRecorder.reset();

		mMediaRecorder.release();
		mMediaRecorder = null;

		// The projection is stopped each time, so the next recording rebuilds it from the saved
		// consent.
		tearDownMediaProjection();
	}

	@Override
	public void onPause()
	{
		// Leaving the activity ends any active recording and finalises the file.
		if(mMediaRecorder != null)
		{
			LogToUnity("On Pause Stop if already recording");
			stopRecording();
		}
		super.onPause();
	}

	/**
	 * Routes messages to the Unity object and method from setCallback; until both are set,
	 * messages go to logcat as warnings.
	 */
	private void LogToUnity(String _msg)
	{
		if(mGameObject == null
				|| mMethodName == null
				|| mGameObject.isEmpty()
				|| mMethodName.isEmpty())
		{
			Log.w("FailedToLogToUnity", _msg);
		}
		else
		{
			UnityPlayer.UnitySendMessage(mGameObject, mMethodName, _msg);
		}
	}
	
    @Override
    public void onDestroy()
	{
        super.onDestroy();
		cleanUpRecorder();
    }

	//region Set Ups
	public void setupVideo(int _screenWidth, int _screenHeight, int _bitRate, int _fps)
	{
		screenWidth = _screenWidth;
		screenHeight = _screenHeight;
		mBitRate = _bitRate;
		mFps = _fps;

		LogToUnity("Android video recording at " + _screenWidth + " x " + _screenHeight + " with " + _bitRate + " bitRate ");
	}

	/**
	 * Call before startRecording, since initRecorder reads mFilePath; for example, "Clip1" gives
	 * mAppDir + "/Clip1.mp4".
	 */
	public void setFileName(String _name)
	{
		mFileName = _name;
		mFilePath = mAppDir + "/" + mFileName + ".mp4";

		LogToUnity("file saved as " + mFilePath + "");
	}

	public void setCallback(String _gameObject, String _methodName)
	{
		mGameObject = _gameObject;
		mMethodName = _methodName;

		LogToUnity("Call back set up");
	}

	public void cleanUpRecorder()
	{
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
		}

		tearDownMediaProjection();

		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}

	}
	//endregion

	//region Media Set Ups
	public void setupVirtualDisplay()
	{
		// The mirrored display must feed the recorder's surface before start(), which requires the
		// recorder already prepared.
		mVirtualDisplay = createVirtualDisplay();
		mMediaRecorder.start();
		_isRecording = true;
	}

	private VirtualDisplay createVirtualDisplay()
	{
		// Size comes from setupVideo and density from the real display; AUTO_MIRROR copies the
		// default display's content.
		return mMediaProjection.createVirtualDisplay("CaptureActivity", screenWidth,
				screenHeight, mDisplayMetrics.densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				mMediaRecorder.getSurface(), null, null);
	}

	/**
	 * MediaRecorder needs this order: sources before output format, then file, size and encoders,
	 * with prepare last.
	 */
	private void initRecorder() throws IOException
	{
        if (mMediaRecorder != null)
            mMediaRecorder.release();
        mMediaRecorder = new MediaRecorder();

        // The audio source and its encoder share the same permission check, so they are set
        // together or not at all.
        if(hasPermission(PERMISSIONS_RECORD_AUDIO))
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(mFilePath);

        mMediaRecorder.setVideoSize(screenWidth, screenHeight);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        if(hasPermission(PERMISSIONS_RECORD_AUDIO))
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

        mMediaRecorder.setVideoEncodingBitRate(mBitRate);
        mMediaRecorder.setVideoFrameRate(mFps);
        // prepare can throw IOException, which startRecording catches.
        mMediaRecorder.prepare();
    }
	//endregion

	//region video gallery
	private void addRecordingToMediaLibrary()
	{
		LogToUnity("Video has saved to gallery");

		// Adds a MediaStore video row from the title, MIME type and file path.
		ContentValues values = new ContentValues(3);
		values.put(MediaStore.Video.Media.TITLE, mFileName);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATA, mFilePath);
		getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * No-argument form for Unity that scans the current mFilePath.
	 */
	public void refreshGallery() {

		LogToUnity("Replay Saved");
		refreshGallery(mFilePath);
	}

	public void refreshGallery(String _path) {

		// Scanning makes the gallery index the new file; the callback only logs.
		MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{_path}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("TAG", "Finished scanning " + path);
					}
				});
	}

	public void openGallery() {

		// Opens an image viewer in a new task that is not kept in history.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setType("image/*");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		UnityPlayer.currentActivity.startActivity(i);
	}
	//endregion

	public void openPreview()
	{
		LogToUnity("onPreviewOpen");

		// The path travels as EXTRA_TEXT, which VideoPreviewActivity reads in initVideo and
		// onSharePressed.
		Intent intent = new Intent(UnityPlayer.currentActivity, VideoPreviewActivity.class);
		intent.putExtra(Intent.EXTRA_TEXT, mFilePath);
		UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_REPLAY_PREVIEW);
	}

	public void viewVideo()
	{
		// setType alone would clear the data, so the file's URI and type are set together.
		Intent intent = new Intent (Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(mFilePath)), "video/*");
		startActivity(intent);
	}

	//region status getters
	public static boolean isAvailable()
	{
		// Static, so Unity can check the flag without an instance.
		return _isAvailable;
	}

	public static boolean isRecording()
	{
		return _isRecording;
	}

	public void getStatus()
	{
		LogToUnity("getting status");
		// For example, "Status: true false" means capture is supported but not running.
		LogToUnity("Status: " + _isAvailable + " " + _isRecording);
	}
	//endregion

	//region permissions
	@TargetApi(Build.VERSION_CODES.M)
	public void requestPermission(String _permission)
	{
		//Don't ask if the user has already said yes
		if(hasPermission(_permission)) return;
		// Request code 0 is handled by the first case in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			UnityPlayer.currentActivity.requestPermissions(new String[] {_permission}, 0);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestAllPermission()
	{
		LogToUnity("Request All");
		// Below API 23 permissions come at install and hasPermission returns true, so nothing is
		// requested.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			String[] permissions = new String[]
					{
							PERMISSIONS_WRITE_EXTERNAL,
							PERMISSIONS_RECORD_AUDIO
					};

			UnityPlayer.currentActivity.requestPermissions(permissions, REQUEST_ALL_PERMISSIONS);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean hasPermission(String _permission)
	{
		// The permission is checked through the application context of Unity's current activity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return UnityPlayer.currentActivity
					.getApplicationContext()
					.checkCallingOrSelfPermission(_permission) ==
				PackageManager.PERMISSION_GRANTED;
		else
			return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An interrupted request delivers empty arrays and counts as cancelled.
		if (grantResults.length == 0) return;
		switch (requestCode)
		{
			case 0:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					LogToUnity("OnAllow");
				}
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					// Right after a denial, a false rationale means the user chose not to be asked
					// again.
					if (shouldShowRequestPermissionRationale(permissions[0]))
						LogToUnity("OnDeny");
					else
						LogToUnity("OnDenyAndNeverAskAgain");
				}
				break;
			case REQUEST_ALL_PERMISSIONS:
				// Only the first result, write storage, decides; the audio grant is checked again
				// inside initRecorder.
				LogToUnity("Request all returned " + grantResults[0]);
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					LogToUnity("OnAllow");
					// Retries now that the storage check will pass.
					startRecording();
				}
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (shouldShowRequestPermissionRationale(permissions[0]))
						LogToUnity("OnDeny");
					else
						LogToUnity("OnDenyAndNeverAskAgain");
				}
				break;
		}
	}
	//endregion
	
	//endregion
}

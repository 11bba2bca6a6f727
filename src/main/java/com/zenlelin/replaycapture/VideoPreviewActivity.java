/*
 * Shows a recorded video full screen and lets the user save, discard or share it; the file path
 * arrives in the EXTRA_TEXT extra. A VideoView sits inside a placeholder of the layout. Its
 * MediaController stays shown once displayed and switches the button bar along with itself. Save
 * and discard finish with RESULT_OK or RESULT_CANCELED for CaptureActivity to act on. On a
 * configuration change the layout is inflated again and the same VideoView is attached once more.
 */
package com.zenlelin.replaycapture;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class VideoPreviewActivity extends Activity
{

	//region Member Variables
	private static final String TAG = "VideoPreviewActivity";
	/**
	 * Kept across configuration changes; initVideo builds it only while this is null.
	 */
	protected VideoView videoHolder;
	public Uri videoFile;

	protected FrameLayout videoPlaceholder;

	protected MediaController mediaController;
	protected LinearLayout buttonBar;
	protected int layoutResource;

	public String appName = "Golden Tee Golf";
	boolean show = true;
	//endregion

	//region Code
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which runs in initVideo.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		layoutResource = R.layout.activity_video_preview;
		initVideo();
	}

	protected void initVideo() {
		setContentView(layoutResource);
		videoPlaceholder = findViewById(R.id.videoPlaceholder);
		buttonBar = findViewById(R.id.buttonBar);

		// Only the first call builds the player; later calls just re-add the existing view to the
		// new layout.
		if (videoHolder == null)
		{
			videoHolder = new VideoView(this);

			mediaController = new MediaController(this, false) {
				@Override
				public void hide() {
					super.hide();
					// The button bar hides and shows together with the controller.
					buttonBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void show() {
					super.show();
					buttonBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void show(int timeout) {
					// Any timeout is replaced by 0, so the controller stays visible until hide()
					// is called.
					super.show(0);
				}

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					// A touch keeps the controls shown instead of toggling them.
					this.show(0);
					return true;
				}

			};
			videoHolder.setMediaController(mediaController);

			String filePath = getIntent().getStringExtra(Intent.EXTRA_TEXT);

			appName.replace(' ', '_');

			videoFile = Uri.parse(filePath);

			videoHolder.setVideoURI(videoFile);
			videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
				}
			});
			videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Starting and pausing at once leaves the video at its start, waiting for the
					// user to press play.
					videoHolder.start();
					videoHolder.pause();
				}
			});
			mediaController.show();
		}

		videoPlaceholder.addView(videoHolder);
	}

	//code to override the onConfigurationChange event
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged (newConfig = "+newConfig.toString()+")");

		// The view must leave its old parent before addView in initVideo, or Android rejects a
		// child that already has a parent.
		if (videoHolder != null)
			videoPlaceholder.removeView(videoHolder);

		super.onConfigurationChanged(newConfig);
		initVideo();
	}

	//region button presses
	public void onDiscardPressed(View _view)
	{
		show = false;
		videoHolder.stopPlayback();
		mediaController.hide();

		// RESULT_CANCELED makes CaptureActivity delete the recording.
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onSavePressed(View _view)
	{
		show = false;
		videoHolder.stopPlayback();
		mediaController.hide();

		setResult(RESULT_OK);
		finish();
	}

	public void onSharePressed(View _view)
	{
		appName.replace(' ', '_');

		String filePath = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// Shares the same path that was passed in as EXTRA_TEXT, as a file Uri.
		Uri videoFile = Uri.fromFile(new File (filePath));

		String subject = "I am playing " + appName;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(Intent.EXTRA_TEXT, subject +
				"\n\nHere should be a link when it is in the store");
		intent.putExtra(Intent.EXTRA_STREAM, videoFile);

		// The chooser lets the user pick any app that accepts video/mp4.
		startActivity(Intent.createChooser(intent, "Share via.."));
	}
	//endregion
	//endregion
}

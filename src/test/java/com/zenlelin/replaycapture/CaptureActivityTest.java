/*
 * Robolectric tests drive CaptureActivity's public methods the way game scripts would, and check
 * the results through three things: the messages logged under the "UnityPlayer" tag, the static
 * recorder fields, and the intents the activity starts. setUp clears the static recorder state and
 * launches the activity through Phone. It then registers the "Replay"/"OnMessage" callback, sets
 * video parameters and names the file, so each test starts with a known replay path. The helpers
 * unity and lastToUnity read back only messages sent to Replay.OnMessage, in the order they were
 * logged. The helper record grants storage, starts recording and accepts the consent prompt.
 */
package com.zenlelin.replaycapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.widget.LinearLayout;

import com.priterex.screenrecorderkit.videorecorder.Phone;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private ActivityController<CaptureActivity> controller;
    private CaptureActivity activity;
    /**
     * Path that CaptureActivity reported for the name "Replay"; later tests compare preview
     * intents, media scans and deletions against it.
     */
    private String replay;

    @Before
    public void setUp() {
        // CaptureActivity keeps the recorder and the recording flag in static fields, which
        // outlive one test's activity, so they are cleared before each launch to keep an earlier
        // test's recorder out of later assertions.
        CaptureActivity.mMediaRecorder = null;
        CaptureActivity._isRecording = false;
        // Turned on before launching and turned off again in tearDown, so the setting does not
        // carry into other test classes.
        Phone.captureAsTheAppsTarget(true);
        controller = Phone.launch();
        activity = controller.get();
        activity.setCallback("Replay", "OnMessage");
        activity.setupVideo(480, 800, 2000000, 30);
        // Must follow setCallback, because fileNamed reads the latest Replay.OnMessage message to
        // learn the path.
        replay = fileNamed("Replay");
    }

    /** Names the replay file as the game does; returns the path that CaptureActivity reports. */
    private String fileNamed(String name) {
        activity.setFileName(name);
        // Keeps what follows the prefix, so "file saved as X" yields X; a latest message without
        // that prefix would give a wrong path.
        return lastToUnity().substring("file saved as ".length());
    }

    @After
    public void tearDown() {
        Phone.captureAsTheAppsTarget(false);
    }

    /** What reached Unity's "Replay" object. */
    private List<String> unity() {
        // The logged text has the form "object.method: message", so "Replay.OnMessage: Stop
        // Record" becomes "Stop Record", while messages to other objects such as ToastObject are
        // dropped.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Replay.OnMessage: "))
                .map(msg -> msg.substring("Replay.OnMessage: ".length())).collect(Collectors.toList());
    }

    private String lastToUnity() {
        List<String> messages = unity();
        // With no Replay message yet, get(-1) throws IndexOutOfBoundsException and fails the test
        // instead of returning null.
        return messages.get(messages.size() - 1);
    }

    private void record() {
        // Only storage is granted, so tests using record skip the runtime permission request and
        // go straight to the consent answer.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        activity.startRecording();
        Phone.answerConsent(activity, true);
    }

    @Test
    public void setupAndFileNameShapeTheRecording() {
        // Overrides the 480x800 setup done in setUp, so the assertions below prove that the later
        // values win.
        activity.setupVideo(720, 1280, 4000000, 30);
        String round = fileNamed("Round1");
        assertTrue(round.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath())
                && round.endsWith("/Round1.mp4"));
        record();
        assertEquals(round, shadowOf(CaptureActivity.mMediaRecorder).getOutputPath());
        assertEquals(720, shadowOf(CaptureActivity.mMediaRecorder).getVideoWidth());
        assertEquals(4000000, shadowOf(CaptureActivity.mMediaRecorder).getVideoEncodingBitRate());
        // The callback confirmation was sent during setUp; unity() returns the whole log, so it is
        // still found here.
        assertTrue(unity().contains("Call back set up"));
    }

    @Test
    public void startAsksForStorageThenConsentAndRecords() {
        activity.startRecording();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With nothing granted, startRecording asks for write storage and audio together, in this
        // order.
        assertArrayEquals(new String[]{WRITE, AUDIO}, request.requestedPermissions);

        // Grants in the shadow application so later permission checks pass, then delivers the
        // matching two-entry result.
        shadowOf(activity.getApplication()).grantPermissions(WRITE, AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Phone.answerConsent(activity, true);
        assertTrue(unity().contains("OnAllow"));
        assertTrue(unity().contains("Starting Capture"));
        assertTrue(CaptureActivity.isRecording());
    }

    @Test
    public void refusedConsentSaysUserCanceled() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        activity.startRecording();
        Phone.answerConsent(activity, false);
        assertEquals("User Canceled", lastToUnity());
        assertFalse(CaptureActivity.isRecording());
    }

    @Test
    public void stopThenTheStoredGrantRecordsAgainAndCancelDeletesTheFile() throws Exception {
        record();
        activity.stopRecording();
        assertFalse(CaptureActivity.isRecording());
        assertTrue(unity().contains("Stop Record"));

        // After stopping, the start goes through without a second consent activity, which the null
        // check below confirms.
        activity.startRecording();
        assertNull("no second consent dialog", shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(CaptureActivity.isRecording());
        File file = new File(replay);
        // createNewFile returns true only when the file did not already exist, so cancelRecording
        // has a real file to delete.
        assertTrue(file.createNewFile());
        activity.cancelRecording();
        assertFalse(file.exists());
        // The two spaces in the expected text are matched literally.
        assertEquals("Replay Discard returned  true", lastToUnity());
    }

    /** The phone's encoder when stop comes before any frame: MediaRecorder.stop throws a RuntimeException. */
    @Implements(MediaRecorder.class)
    public static class EncoderWithoutFrames extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = EncoderWithoutFrames.class)
    public void stopBeforeAnyFrameStillReleasesTheRecorder() {
        record();
        activity.stopRecording();
        // Even when stop throws, the activity is expected to report it, null the static recorder
        // and clear the flag.
        assertEquals("Stop Caused Runtime Exception", lastToUnity());
        assertNull(CaptureActivity.mMediaRecorder);
        assertFalse(CaptureActivity.isRecording());
    }

    @Test
    public void pauseStopsARunningRecordingAndDestroyCleansUp() {
        record();
        // pause runs onPause, which is expected to end the running recording.
        controller.pause();
        assertFalse(CaptureActivity.isRecording());
        assertTrue(unity().contains("On Pause Stop if already recording"));

        activity.startRecording();
        // The second recording is left running, so destroy alone must release the static recorder.
        controller.stop().destroy();
        assertNull(CaptureActivity.mMediaRecorder);
    }

    @Test
    public void previewResultKeepsOrDeletesTheReplay() throws Exception {
        // The preview is started for a result and carries the replay path in EXTRA_TEXT.
        activity.openPreview();
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoPreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(replay, preview.intent.getStringExtra(Intent.EXTRA_TEXT));

        // Feeds a result back as if the preview had finished; RESULT_OK makes the activity report
        // the save and scan the replay path.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, null);
        assertEquals("Replay Saved", lastToUnity());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(replay));

        File file = new File(replay);
        // Robolectric's storage folder may not exist yet, so it is created before the file.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // RESULT_CANCELED is expected to delete the replay file.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
        assertFalse(file.exists());
    }

    /**
     * Builds a separate preview for the replay and clicks the button at index in the button bar;
     * the test below uses 0 for save, 1 for discard and 2 for share. performClick returns true
     * only when a click listener is set.
     */
    private VideoPreviewActivity pressPreviewButton(int index) {
        Intent intent = new Intent(activity, VideoPreviewActivity.class).putExtra(Intent.EXTRA_TEXT, replay);
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        LinearLayout buttonBar = preview.findViewById(R.id.buttonBar);
        assertTrue(buttonBar.getChildAt(index).performClick());
        return preview;
    }

    @Test
    public void previewButtonsSaveDiscardAndShare() {
        VideoPreviewActivity saved = pressPreviewButton(0);
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
        assertTrue(saved.isFinishing());

        VideoPreviewActivity discarded = pressPreviewButton(1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(discarded).getResultCode());
        assertTrue(discarded.isFinishing());

        VideoPreviewActivity shared = pressPreviewButton(2);
        // The started intent carries the SEND intent in EXTRA_INTENT, so the share is checked on
        // that inner intent.
        Intent send = shadowOf(shared).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(replay)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void galleryAndViewer() {
        activity.refreshGallery();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(replay));
        activity.openGallery();
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
        activity.viewVideo();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(replay)), view.getData());
    }

    @Test
    public void statusReportsAvailabilityAndRecording() {
        assertTrue(CaptureActivity.isAvailable());
        activity.getStatus();
        // The status format is "Status: <available> <recording>".
        assertEquals("Status: true false", lastToUnity());
        record();
        activity.getStatus();
        assertEquals("Status: true true", lastToUnity());
    }

    @Test
    public void permissionRepliesReachUnity() {
        // requestPermission uses request code 0, which the three replies below reuse.
        activity.requestPermission(AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        // A denial with no rationale to show is reported as never ask again; once the rationale
        // flag is set, the same denial becomes a plain OnDeny.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("OnDenyAndNeverAskAgain", lastToUnity());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("OnDeny", lastToUnity());

        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("OnAllow", lastToUnity());
        assertTrue(activity.hasPermission(AUDIO));
    }

    @Test
    public void toastIsShownAndReported() {
        UnityToast.ShowToast("Saved!");
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        // Checked on the raw log, because unity() keeps only messages sent to Replay.
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(log ->
                log.msg.equals("ToastObject.ReceiveFromAndroid: Displayed toast with message: Saved!")));
    }
}

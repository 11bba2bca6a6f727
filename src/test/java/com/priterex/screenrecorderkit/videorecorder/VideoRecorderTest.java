/*
 * End-to-end tests of the VideoRecorder singleton under Robolectric. They drive it the way a game
 * would and use Phone for the system's side: consent answers, the service bind and the encoder.
 * Microphone answers go straight to the kit's fragment. A single Events instance hears every
 * callback, so most assertions compare the exact sequence or its last entry. setUp clears the
 * singleton and the FileProvider cache so that no recorder, path or cached root carries over from
 * an earlier test, then launches the app's activity fresh.
 */
package com.priterex.screenrecorderkit.videorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import com.priterex.screenrecorderkit.videorecorder.datatypes.Error;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {
    /**
     * One instance serves as every listener, so command results, state changes, errors and
     * availability all land in one ordered list.
     */
    private final Events events = new Events(false);
    /**
     * Tests change it before their first recorder() call, which passes it to getInstance.
     */
    private final VideoRecorderSettings settings = new VideoRecorderSettings();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Sets the static INSTANCE field to null so a singleton from an earlier test isn't reused.
        Field instance = VideoRecorder.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // Without this reset, FileProvider's cached roots would still point at the previous test's
        // folders.
        Phone.resetFileProvider();
        Phone.addVideoEncoder();
        activity = Phone.launch().get();
    }

    /**
     * Sets events as the state, error and availability listener on every call.
     */
    private VideoRecorder recorder() {
        VideoRecorder recorder = VideoRecorder.getInstance(activity, settings);
        recorder.setStateChangeListener(events);
        recorder.setOnErrorListener(events);
        recorder.setAvailabilityListener(events);
        return recorder;
    }

    /** Answers the microphone permission dialog that the kit's fragment opened. */
    private void answerMicrophone(boolean grant) {
        // Runs the fragment's posted request before it is answered.
        Phone.settle();
        if (grant) {
            // The grant is made on the application, so later hasPermissions checks see
            // RECORD_AUDIO.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The kit's permission fragment is the only fragment the activity holds, so it is at index
        // 0.
        Fragment fragment = activity.getFragmentManager().getFragments().get(0);
        // Delivers the dialog's result straight to the fragment under request code 1112, as the
        // system would after the user answered.
        fragment.onRequestPermissionsResult(1112, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Phone.settle();
    }

    private ServiceController<ScreenRecordingService> start(VideoRecorder recorder) {
        // The bind target is registered before startRecording, so the bind that startRecording
        // triggers finds the service.
        ServiceController<ScreenRecordingService> service = Phone.serviceForBind();
        recorder.startRecording(events);
        // Recording begins only once consent is answered, so this has to follow startRecording.
        Phone.answerConsent(activity, true);
        return service;
    }

    /** Records and stops; returns the recording's path, with bytes written where the phone's encoder would. */
    private String record(VideoRecorder recorder) throws Exception {
        start(recorder);
        recorder.stopRecording(events);
        // The last event is used as the assertion message, so a failure shows what was heard
        // instead.
        assertTrue(events.last(), events.last().startsWith("OnAvailable "));
        String path = events.last().substring("OnAvailable ".length());
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return path;
    }

    @Test
    public void canRecordOnLollipopAndLater() {
        assertTrue(recorder().canRecord());
    }

    @Test
    public void prepareAsksForMicrophoneThenConsent() throws Exception {
        // With the microphone enabled, prepare asks for RECORD_AUDIO before it shows the consent
        // dialog.
        settings.enableMicrophone = true;
        recorder().prepareRecording(events);
        answerMicrophone(true);
        Phone.answerConsent(activity, true);
        assertEquals("OnSuccess", events.last());
    }

    @Test
    public void deniedMicrophoneOrConsentGivesPermissionUnavailable() throws Exception {
        settings.enableMicrophone = true;
        VideoRecorder recorder = recorder();
        recorder.prepareRecording(events);
        answerMicrophone(false);
        // A denied microphone fails the prepare at once, and no consent dialog follows; the
        // message is matched exactly.
        assertEquals("OnFailure " + Error.PERMISSION_UNAVAILABLE + " Micorphone permission is not available.", events.last());

        // The same recorder can prepare again after a failure.
        recorder.prepareRecording(events);
        answerMicrophone(true);
        // A cancelled consent also gives PERMISSION_UNAVAILABLE; only the prefix is checked.
        Phone.answerConsent(activity, false);
        assertTrue(events.last().startsWith("OnFailure " + Error.PERMISSION_UNAVAILABLE));
    }

    @Test
    public void overlappingPreparesShareOneConsentAndAStoredConsentIsReused() throws Exception {
        VideoRecorder recorder = recorder();
        recorder.prepareRecording(events);
        // The second prepare arrives while the first dialog is still open; one answer gives both
        // calls OnSuccess.
        recorder.prepareRecording(events);
        Phone.answerConsent(activity, true);
        assertEquals(Arrays.asList("OnSuccess", "OnSuccess"), events.heard);
        // No second dialog was queued.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The stored consent can be reused: MediaProjectionUtility allows it when the SDK or the
        // app's target is below 34. OnInvalid comes from the flush of the old recording.
        recorder.prepareRecording(events);
        assertEquals("the old recording is flushed before the stored consent prepares",
                Arrays.asList("OnSuccess", "OnSuccess", "OnInvalid", "OnSuccess"), new ArrayList<>(events.heard));
        // Settling runs anything that was posted, confirming that no dialog appears late and that
        // nothing new is heard.
        Phone.settle();
        assertNull("no second dialog", shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("OnSuccess", events.last());
    }

    @Test
    public void startRecordsInTheForegroundAndRefusesASecondStart() throws Exception {
        VideoRecorder recorder = recorder();
        ServiceController<ScreenRecordingService> service = start(recorder);
        // Only the last two events are compared; OnRecord comes before the command's OnSuccess.
        assertEquals(Arrays.asList("OnRecord", "OnSuccess"), events.heard.subList(events.heard.size() - 2, events.heard.size()));
        assertTrue(recorder.isRecording());
        // The service is in the foreground with the media projection type, which startRecording
        // sets on Android Q and later.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                service.get().getForegroundServiceType());

        // Only the last event of the second start is checked: the error listener's
        // RECORDING_IN_PROGRESS.
        recorder.startRecording(events);
        assertEquals("OnError " + Error.RECORDING_IN_PROGRESS, events.last());
    }

    @Test
    public void pauseAndResume() throws Exception {
        VideoRecorder recorder = recorder();
        start(recorder);
        // Cleared so the list holds only the pause and resume events.
        events.heard.clear();
        recorder.pauseRecording(events);
        recorder.resumeRecording(events);
        // Each state callback comes before its command's OnSuccess.
        assertEquals(Arrays.asList("OnPause", "OnSuccess", "OnRecord", "OnSuccess"), events.heard);
    }

    @Test
    public void stopFinishesTheFileAndEndsTheServiceTask() throws Exception {
        VideoRecorder recorder = recorder();
        ServiceController<ScreenRecordingService> service = start(recorder);
        events.heard.clear();
        recorder.stopRecording(events);
        // The path is read back from the OnAvailable event.
        String path = events.last().substring("OnAvailable ".length());
        assertEquals(Arrays.asList("OnStop", "OnSuccess", "OnAvailable " + path), events.heard);
        // The recording is an .mp4 inside the private Recordings folder under getFilesDir.
        assertTrue(path.startsWith(new File(activity.getFilesDir(), "Recordings").getPath()) && path.endsWith(".mp4"));
        // The service stopped itself through endTask.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The recorder unbinds from the service once the task ends, which leaves one unbound
        // connection.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void stopWithNothingRecordingFailsAndAPausedRecordingStops() throws Exception {
        VideoRecorder recorder = recorder();
        // With nothing recording, stop still reports OnStop, then fails through both the action
        // listener and the error listener with ACTIVE_RECORDING_UNAVAILABLE.
        recorder.stopRecording(events);
        assertEquals(Arrays.asList("OnStop", "OnFailure " + Error.ACTIVE_RECORDING_UNAVAILABLE + " No recording in progress",
                "OnError " + Error.ACTIVE_RECORDING_UNAVAILABLE), events.heard);

        start(recorder);
        recorder.pauseRecording(events);
        events.heard.clear();
        // A paused recording stops normally, since MediaRecorder.stop accepts the paused state.
        recorder.stopRecording(events);
        assertEquals(Arrays.asList("OnStop", "OnSuccess"), events.heard.subList(0, 2));
        assertTrue(events.last().startsWith("OnAvailable "));
    }

    @Test
    public void discardDeletesTheFile() throws Exception {
        VideoRecorder recorder = recorder();
        // Discard with nothing recorded fails and produces no state event.
        recorder.discardRecording(events);
        assertEquals(Arrays.asList("OnFailure " + Error.ACTIVE_RECORDING_UNAVAILABLE + " No recording in progress"), events.heard);
        ServiceController<ScreenRecordingService> service = start(recorder);
        // The service's output path is read by reflection. The test creates the file itself so the
        // delete can be observed.
        Field filePath = ScreenRecordingService.class.getDeclaredField("mFilePath");
        filePath.setAccessible(true);
        File file = new File((String) filePath.get(service.get()));
        assertTrue(file.createNewFile());
        recorder.discardRecording(events);
        assertFalse(file.exists());
        // Discard moves the state to OnInvalid before the command's OnSuccess.
        assertEquals(Arrays.asList("OnInvalid", "OnSuccess"), events.heard.subList(events.heard.size() - 2, events.heard.size()));
    }

    @Test
    public void openViewsTheRecordingThroughTheFileProvider() throws Exception {
        VideoRecorder recorder = recorder();
        recorder.openRecording(events);
        assertEquals("OnFailure " + Error.ACTIVE_RECORDING_UNAVAILABLE + " No active recording available", events.last());

        String path = record(recorder);
        recorder.openRecording(events);
        // open starts an ACTION_VIEW activity with a content URI. Its authority is the launched
        // app's package plus the suffix from Helper.getFileProviderAuthoityName.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("com.zenlelin.replaycapture.screenrecorderkit.fileprovider", uri.getAuthority());
        // The URI's last segment is the file name, so matching the path's end ties the URI to this
        // recording.
        assertTrue(path.endsWith(uri.getLastPathSegment()));
        assertEquals("OnSuccess", events.last());
    }

    @Test
    public void saveCopiesIntoTheGallery() throws Exception {
        VideoRecorder recorder = recorder();
        recorder.saveRecording("clip", events);
        assertEquals("OnSaveFailed " + Error.ACTIVE_RECORDING_UNAVAILABLE, events.last());

        // record leaves bytes in the file, so save has something to copy.
        record(recorder);
        recorder.saveRecording("clip", events);
        // Only checks that an absolute path is reported.
        assertTrue(events.last(), events.last().startsWith("OnSaveSuccess /"));
    }

    @Test
    public void shareOpensAChooserForTheFile() throws Exception {
        VideoRecorder recorder = recorder();
        record(recorder);
        recorder.shareRecording("Look", "My replay", events);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Intent.createChooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The content scheme shows the file is shared through the FileProvider rather than as a
        // file URI.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("OnSuccess", events.last());
    }

    @Test
    public void flushForgetsTheRecording() throws Exception {
        VideoRecorder recorder = recorder();
        record(recorder);
        // flush reports OnInvalid and leaves no recording available; the file itself is not
        // checked.
        recorder.flush();
        assertEquals("OnInvalid", events.last());
        assertFalse(recorder.isRecordingAvailable());
    }

    @Test
    public void theStateListenerHearsEachChangeOnce() throws Exception {
        VideoRecorder recorder = recorder();
        start(recorder);
        recorder.pauseRecording(events);
        // A second pause while already paused; the filtered list below shows it adds no extra
        // OnPause.
        recorder.pauseRecording(events);
        recorder.stopRecording(events);
        // Keeps only the state callbacks, dropping OnSuccess, OnFailure, OnError and OnAvailable
        // entries.
        List<String> states = events.heard.stream().filter(e -> e.equals("OnRecord") || e.equals("OnPause")
                || e.equals("OnStop") || e.equals("OnInvalid")).collect(java.util.stream.Collectors.toList());
        assertEquals(Arrays.asList("OnRecord", "OnPause", "OnStop"), states);
    }
}

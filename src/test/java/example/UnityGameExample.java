/*
 * Runs one scripted game session against the plug-in under Robolectric and, at each step, prints
 * every Unity message logged since the previous step, so the output reads as a transcript. The
 * first half drives CaptureActivity through callback, video setup, file name, permissions,
 * consent, status, stop, preview and Save, and feeds the preview's result code back. The second
 * half uses VideoRecorder on UnityPlayer.currentActivity with one Events object as its state,
 * error and availability listener. It starts, pauses, resumes and stops, writes bytes to the
 * reported file, then opens, shares and saves. No assertions are made; the run fails only if a
 * call throws.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import com.priterex.screenrecorderkit.videorecorder.Events;
import com.priterex.screenrecorderkit.videorecorder.Phone;
import com.priterex.screenrecorderkit.videorecorder.VideoRecorder;
import com.priterex.screenrecorderkit.videorecorder.datatypes.VideoRecorderSettings;
import com.unity3d.player.UnityPlayer;
import com.zenlelin.replaycapture.CaptureActivity;
import com.zenlelin.replaycapture.R;
import com.zenlelin.replaycapture.VideoPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Does what a Unity game's scripts do with the plug-in, on Robolectric as the phone, and prints
 * every message and callback that comes back. Where Android's dialogs ask, the user grants.
 * Run: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * Index of the first UnityPlayer log entry not yet printed; step advances it, so each message
     * is printed once.
     */
    private int unityShown;

    /** Prints the Unity messages that arrived since the last step, then names the next step. */
    private void step(String next) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        for (; unityShown < logs.size(); unityShown++) {
            System.out.println("[unity] " + logs.get(unityShown).msg);
        }
        // step(null) flushes the remaining messages without starting a new heading, as the last
        // call does.
        if (next != null) {
            System.out.println("== " + next);
        }
    }

    private void printStarted(Activity activity) {
        // getNextStartedActivity consumes the intent; when it wraps another intent in
        // EXTRA_INTENT, the inner intent and its extras are printed too.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("[android] started " + started + (inner == null ? "" : " for " + inner + " " + inner.getExtras()));
    }

    @Test
    public void run() throws Exception {
        Phone.captureAsTheAppsTarget(true);
        Phone.addVideoEncoder();
        step("Android starts the launcher activity");
        CaptureActivity capture = Phone.launch().get();

        step("Replay capture: callback, video, file name, record");
        capture.setCallback("ReplayManager", "OnReplayMessage");
        capture.setupVideo(720, 1280, 4000000, 30);
        capture.setFileName("FirstReplay");
        capture.startRecording();
        step("the user allows storage and microphone");
        ShadowActivity.PermissionsRequest request = shadowOf(capture).getLastRequestedPermission();
        // Grants exactly what was requested; the two-entry result below matches the storage and
        // audio request that startRecording makes when nothing is granted.
        shadowOf(capture.getApplication()).grantPermissions(request.requestedPermissions);
        capture.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        step("the user allows screen capture");
        Phone.answerConsent(capture, true);
        capture.getStatus();
        step("stop and preview");
        capture.stopRecording();
        capture.openPreview();
        ShadowActivity.IntentForResult previewRequest = shadowOf(capture).getNextStartedActivityForResult();
        // Built from the intent the capture activity started, so the preview carries the replay
        // path.
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, previewRequest.intent).setup().get();
        step("the user presses Save in the preview");
        ((LinearLayout) preview.findViewById(R.id.buttonBar)).getChildAt(0).performClick();
        // Hands the preview's own result code back, as Android would after it finishes; pressing
        // Save gives RESULT_OK.
        shadowOf(capture).receiveResult(previewRequest.intent, shadowOf(preview).getResultCode(), null);

        step("Screen recorder kit on Unity's current activity");
        VideoRecorderSettings settings = new VideoRecorderSettings();
        settings.enableMicrophone = true;
        // currentActivity is set whenever a UnityPlayerActivity is created.
        VideoRecorder recorder = VideoRecorder.getInstance(UnityPlayer.currentActivity, settings);
        Events events = new Events(true);
        recorder.setStateChangeListener(events);
        recorder.setOnErrorListener(events);
        recorder.setAvailabilityListener(events);
        System.out.println("canRecord: " + recorder.canRecord());
        Phone.serviceForBind();
        step("start");
        recorder.startRecording(events);
        step("the user allows screen capture");
        // Consent is answered on the capture activity, the one the recorder was given.
        Phone.answerConsent(capture, true);
        step("pause, resume, stop");
        recorder.pauseRecording(events);
        recorder.resumeRecording(events);
        recorder.stopRecording(events);
        // The last event is expected to read "OnAvailable <path>"; the substring keeps the path.
        String path = events.last().substring("OnAvailable ".length());
        try (FileOutputStream encoded = new FileOutputStream(path)) {
            // Writes a short fixed header so the recording file exists with content before it is
            // opened and shared.
            encoded.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        step("open");
        recorder.openRecording(events);
        Phone.settle();
        printStarted(capture);
        step("share");
        recorder.shareRecording("Watch my replay", "My replay", events);
        printStarted(capture);
        step("save");
        recorder.saveRecording("MyReplay", events);
        step(null);
        // Turns the capture-target setting off again once every step has run.
        Phone.captureAsTheAppsTarget(false);
    }
}

package com.priterex.screenrecorderkit.videorecorder;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.compat.Compatibility;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.priterex.screenrecorderkit.videorecorder.internal.ScreenRecordingService;
import com.zenlelin.replaycapture.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Plays the phone's part where Robolectric has none: the consent dialog's answer with a projection
 * token, an MPEG-4 encoder, and the system creating the recording service for a bind.
 */
public final class Phone {

    /** Answers the screen-capture consent dialog that the activity shows, as the user would. */
    public static void answerConsent(Activity activity, boolean accept) {
        settle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("consent dialog shown", dialog);
        shadowOf(activity).receiveResult(dialog.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                accept ? acceptedConsent() : null);
        settle();
    }

    /** The consent dialog's data when the user accepts: it carries a projection token. */
    private static Intent acceptedConsent() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
        return new Intent().putExtras(extras);
    }

    public static void addVideoEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mpeg4.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    /** Starts the app's launcher activity from the manifest, as Android does. */
    public static ActivityController<CaptureActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(CaptureActivity.class, launch).setup();
    }

    /**
     * A phone asks for a projection callback only from target 34 (change 269849258); Robolectric
     * asks at every target, so this lets the app's target 23 capture as a phone would.
     */
    public static void captureAsTheAppsTarget(boolean on) {
        if (on) {
            Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
                @Override
                public boolean isChangeEnabled(long changeId) {
                    return changeId != 269849258L;
                }
            });
        } else {
            Compatibility.clearBehaviorChangeDelegate();
        }
    }

    /** Creates the recording service as Android does when the controller binds it. */
    public static ServiceController<ScreenRecordingService> serviceForBind() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ScreenRecordingService> service = Robolectric.buildService(ScreenRecordingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordingService.class), service.get().onBind(null));
        return service;
    }

    /** Lets the main looper run what the code posted. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FileProvider caches its roots while each test gets new folders. */
    @SuppressWarnings("unchecked")
    public static void resetFileProvider() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<String, ?>) cache.get(null)).clear();
    }

    private static class Projection extends IMediaProjection.Stub {
        public void start(IMediaProjectionCallback callback) {}
        public void stop() {}
        public boolean canProjectAudio() { return true; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        public void setTaskId(int taskId) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) {}
    }
}

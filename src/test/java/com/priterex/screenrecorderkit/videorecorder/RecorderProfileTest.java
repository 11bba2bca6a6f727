/*
 * Checks how RecorderProfile turns a quality and a bit rate factor into width, height, bit rate
 * and frame rate, with and without a camcorder profile. Robolectric starts with no cameras or
 * camcorder profiles, so each test registers only what it needs. setUp first registers the fake
 * MPEG-4 encoder from Phone.
 */
package com.priterex.screenrecorderkit.videorecorder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.priterex.screenrecorderkit.videorecorder.datatypes.RecorderProfile;
import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class RecorderProfileTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.addVideoEncoder();
    }

    @Test
    public void bitRateLiesInsideTheQualitysRangeOrKeepsTheProfilesOwn() {
        // A back camera with id 0, and for it a 720P camcorder profile of 5000000 bit/s at 24 fps
        // and 1280x720.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                5000000, 24, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));

        // 1080P has no profile here and falls back to 720P: 1000000 + 3000000 * 0.5.
        assertEquals(2500000, RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_1080P, 0.5f).videoBitRate);
        // A factor of -1 takes the bit rate and frame rate straight from the profile, here 5000000
        // and 24.
        RecorderProfile own = RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_720P, -1f);
        assertEquals(5000000, own.videoBitRate);
        assertEquals(24, own.videoFrameRate);
        // profileQuality records which camcorder profile was used; it is 720P here because that
        // profile was found.
        assertEquals(CamcorderProfile.QUALITY_720P, own.profileQuality);
        // The 720x1280 portrait profile covers the screen, so the screen's size is recorded.
        assertEquals(Helper.getRawScreenSize(context).x, own.width);
    }

    @Test
    public void withoutACamcorderProfileTheScreenIsRecordedAtDefaultRates() {
        // No camera or profile is registered. The test expects 4000000 even with a factor of 0.5,
        // which gave 2500000 when a profile existed, and -1 as profileQuality to mark that no
        // profile was used.
        RecorderProfile profile = RecorderProfile.getRecorderProfile(context, VideoQualityType.QUALITY_720P, 0.5f);
        Point screen = Helper.getRawScreenSize(context);
        assertEquals(screen.x, profile.width);
        assertEquals(screen.y, profile.height);
        assertEquals(4000000, profile.videoBitRate);
        assertEquals(30, profile.videoFrameRate);
        assertEquals(-1, profile.profileQuality);
    }
}

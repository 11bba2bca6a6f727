/*
 * Builds the video settings for a screen recording (size, video bit rate, frame rate and camcorder
 * quality id) from the device's camcorder profiles and the screen's raw size. getRecorderProfile
 * is the entry point. It first runs an encoder probe that only logs, then asks getCamCorderProfile
 * for a profile. That lookup steps down from the preferred quality to lower ones until one exists.
 * The profile's size is then matched against the screen, and getPreferredBitRate turns a factor
 * into a bit rate using the static bitRateMapping table. If no camcorder profile is found at all,
 * fixed defaults at screen size are returned.
 */
package com.priterex.screenrecorderkit.videorecorder.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;

import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;
import com.priterex.screenrecorderkit.videorecorder.utils.Helper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RecorderProfile
{
    /**
     * Only the four video fields are printed; profileQuality is left out.
     */
    @Override
    public String toString() {
        return "Width : " + width + " Height : " + height + " Bitrate : " + videoBitRate + " FrameRate : " + videoFrameRate;
    }

    /**
     * Maps CamcorderProfile quality ids to bit rate bounds in bits per second, which
     * getPreferredBitRate interpolates between. QUALITY_1080P and QUALITY_HIGH share one range.
     */
    private static final Map<Integer, Range<Integer>> bitRateMapping = new HashMap<>();
    static
    {
        bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_HIGH, new Range<>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<>(1000000, 4000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<>(400000, 1200000));
        bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<>(100000, 400000));
    }

    /**
     * Width and height in pixels, as chosen by getRecorderProfile from either the screen or the
     * camcorder profile.
     */
    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;
    /**
     * The CamcorderProfile quality id the settings came from, or -1 when the defaults were used.
     */
    public int profileQuality;

    /**
     * The cases have no breaks on purpose, so a null profile falls into the next lower quality.
     * For example, a QUALITY_720P request on a device with no 720P profile tries 480P and then
     * QUALITY_LOW. QUALITY_MATCH_SCREEN_SIZE starts at 1080P, like QUALITY_1080P. Any other type
     * goes straight to QUALITY_LOW.
     */
    private static CamcorderProfile getCamCorderProfile(VideoQualityType type) {
        try {
            switch (type) {
                case QUALITY_1080P:
                case QUALITY_MATCH_SCREEN_SIZE:
                    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                    if (profile != null)
                    {
                        return profile;
                    }
                case QUALITY_720P:
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                    if (profile != null)
                    {
                        return profile;
                    }
                case QUALITY_480P:
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                    if (profile != null)
                    {
                        return profile;
                    }
                default:
                    return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        }
        catch (Exception e)
        {
            // On an exception from any lookup, one more try is made with QUALITY_LOW; an exception
            // from that call is not caught here.
            Log.e("Recorder Profile", e.getMessage());
            return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }
    }

    /**
     * A negative factor, or a quality missing from bitRateMapping, keeps the profile's own bit
     * rate. Otherwise the result is lower + (upper - lower) * factor, so a factor of 0 gives the
     * lower bound and 1 the upper. For example, 720P with factor 0.5 gives 1000000 + 3000000 * 0.5
     * = 2500000.
     */
    private static int getPreferredBitRate(int camcorderProfileQuality, int profileBitRate, float bitRateFactor)
    {
        if (bitRateFactor < 0.0f)
        {
            return profileBitRate;
        }

        Range<Integer> range = bitRateMapping.get(camcorderProfileQuality);
        if (range == null)
        {
            return profileBitRate;
        }
        else
        {
            int lowRange = range.getLower();
            int upperRange = range.getUpper();
            // The cast truncates any fractional bits per second.
            return (int)(lowRange + (upperRange - lowRange) * bitRateFactor);
        }
    }

    /**
     * The encoder probe below only logs the supported types and size ranges, then releases the
     * encoder. Its result never changes the returned profile, and an IOException from creating the
     * encoder is printed and passed over.
     */
    public static RecorderProfile getRecorderProfile(Context context, VideoQualityType preferredQuality, float bitRateFactor) {
        try {
            MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
            String[]  allTypes = encoder.getCodecInfo().getSupportedTypes();
            System.out.println("Supported media types : "+Arrays.toString(allTypes));

            MediaCodecInfo.CodecCapabilities caps;
            try {
                // If the MPEG-4 capability lookup throws, the same encoder is asked for MPEG-2
                // capabilities, which are still used for logging only.
                caps = encoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
            } catch (Exception e)
            {
                Log.w("Recording profile", "Failed fetching mp4 capability! Using Mpeg2");
                caps = encoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_MPEG2);
            }
            MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();

            Range<Integer> supportedWidthRange = videoCaps.getSupportedWidths();
            Range<Integer> supportedHeightRange = videoCaps.getSupportedHeights();

            Log.d("Recording profile", "Width [" + supportedWidthRange.getLower() + " , " + supportedWidthRange.getUpper() +"]");
            Log.d("Recording profile", "Height [" + supportedHeightRange.getLower() + " , " +supportedHeightRange.getUpper() +"]");
            encoder.release();
        }catch (IOException ioException)
        {
            ioException.printStackTrace();
        }

        // Even the QUALITY_LOW fallback can come back null, for example on a device without a
        // back-facing camera; that leads to the default branch below.
        CamcorderProfile profile = getCamCorderProfile(preferredQuality);
        Log.d("Recorder Profile", "Preferred Type : " + preferredQuality);

        RecorderProfile recorderProfile = new RecorderProfile();

        Point screenRealSize = Helper.getRawScreenSize(context);
        boolean isLandscape = Helper.isLandscape(context);

        if (profile != null) {
            Log.d("Recorder Profile", "Camcorder profile : " + profile.quality);
            // Screen-size matching ignores the profile's frame size but still takes its bit rate
            // and frame rate below.
            if (preferredQuality == VideoQualityType.QUALITY_MATCH_SCREEN_SIZE) {
                recorderProfile.width = screenRealSize.x;
                recorderProfile.height = screenRealSize.y;
            } else {
                Log.d("RecorderProfile", "Bit rate : " + profile.audioBitRate + " Sample Rate : " + profile.audioSampleRate + " Channels : " + profile.audioChannels);

                // In portrait the profile's width and height are swapped so the recording's shape
                // follows the screen. For example, a 1280x720 profile becomes 720x1280.
                int recordingVideoWidth = isLandscape ? profile.videoFrameWidth : profile.videoFrameHeight;
                int recordingVideoHeight = isLandscape ? profile.videoFrameHeight : profile.videoFrameWidth;

                int screenHeight = screenRealSize.y;
                int screenWidth = screenRealSize.x;

                // The screen size is used only when the profile frame covers the screen in both
                // directions. For example, on a 1080x1920 portrait screen a 720P profile gives
                // 720x1280 and is kept, while a 1080P profile gives 1080x1920 and the screen size
                // is taken.
                if (recordingVideoWidth >= screenWidth && recordingVideoHeight >= screenHeight) {
                    recorderProfile.width = screenWidth;
                    recorderProfile.height = screenHeight;
                    Log.d("RecorderProfile", "Setting the screen size : " + screenRealSize.x + "   " + screenRealSize.y);
                } else {
                    recorderProfile.width = recordingVideoWidth;
                    recorderProfile.height = recordingVideoHeight;
                }
            }
            // The bit rate is looked up by the profile's actual quality, which after fallback may
            // be lower than the one requested.
            recorderProfile.videoBitRate = getPreferredBitRate(profile.quality, profile.videoBitRate, bitRateFactor);
            recorderProfile.videoFrameRate = profile.videoFrameRate;
            recorderProfile.profileQuality = profile.quality;
        } else {
            // Set the default settings of the recorder
            Log.e("RecorderProfile", "Didn't find any camcorder profiles. Setting default settings");
            // The defaults are the screen size, 4 Mbps and 30 fps, with -1 marking that no
            // camcorder profile was used.
            recorderProfile.width = screenRealSize.x;
            recorderProfile.height = screenRealSize.y;
            recorderProfile.videoBitRate = 4000000;
            recorderProfile.videoFrameRate = 30;
            recorderProfile.profileQuality = -1;
        }
        return recorderProfile;
    }
}

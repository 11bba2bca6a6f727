package com.priterex.screenrecorderkit.videorecorder.datatypes;

import com.priterex.screenrecorderkit.videorecorder.internal.VideoQualityType;

/**
 * Recording settings that the game sets before VideoRecorder.getInstance.
 */
public class VideoRecorderSettings {
    public boolean enableMicrophone = false;
    public VideoQualityType videoQuality = VideoQualityType.QUALITY_720P;
    /**
     * Where the bit rate lies inside the quality's range, 0 to 1; a negative value keeps the
     * camcorder profile's own rate.
     */
    public float bitRateFactor = -1f;
}

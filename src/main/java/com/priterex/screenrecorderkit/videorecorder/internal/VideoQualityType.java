/*
 * Quality choices for VideoRecorderSettings.videoQuality, which defaults to QUALITY_720P.
 */
package com.priterex.screenrecorderkit.videorecorder.internal;

public enum VideoQualityType {
    QUALITY_1080P,
    QUALITY_720P,
    QUALITY_480P,
    QUALITY_MATCH_SCREEN_SIZE
}

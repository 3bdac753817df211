/*
 * Holds the media properties read for one clip, kept as nullable strings beside its path. The two
 * checks report audio or video as present when any of the matching fields has been filled in.
 */
package com.prinovik.mp3joiner.fmpegmediaconverter;

public class ClipItem {

    public String audioBitrate;
    public String audioCodec;
    public String audioFrequency;
    public String audioMode;
    public String duration;
    public String frameRate;
    public String frameSize;
    public String path;
    public String rotate;
    public String videoBitrate;
    public String videoCodec;
    public long durationInMilli;

    public ClipItem(String clipPath) {
        this.path = clipPath;
    }

    public boolean hasAudio() {
        return audioCodec != null || audioBitrate != null || audioFrequency != null || audioMode != null;
    }

    public boolean isVideo() {
        return videoCodec != null || frameSize != null || videoBitrate != null;
    }
}

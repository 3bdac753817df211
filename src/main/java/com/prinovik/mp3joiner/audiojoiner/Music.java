package com.prinovik.mp3joiner.audiojoiner;

/**
 * One row of the joiner's list: an audio file with its title, duration (ms), size (bytes) and the
 * media store album whose art is shown.
 */
public class Music {
    private String mName;
    private String mPath;
    private long mDuration;
    private long mSize;
    private long mAlbumId;

    public Music(String name, String path, long duration, long size, long albumId) {
        mName = name;
        mPath = path;
        mDuration = duration;
        mSize = size;
        mAlbumId = albumId;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getSize() {
        return mSize;
    }

    public long getAlbumId() {
        return mAlbumId;
    }
}

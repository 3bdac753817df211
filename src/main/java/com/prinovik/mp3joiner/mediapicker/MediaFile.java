/*
 * Holds one picked media item: path, MIME type, title, modification time, size and an int media
 * type. All are set in the constructor, and there are no setters.
 */
package com.prinovik.mp3joiner.mediapicker;

public class MediaFile {

    private String mPath;
    private String mMimeType;
    private String mTitle;
    private long mDateModified;
    private long mSize;
    /**
     * The default 0 is always overwritten by the constructor; 0 is also the value of
     * DataLoader.TYPE_VIDEO.
     */
    private int mMediaType = 0;

    /**
     * Note the argument order: dateModified comes before title, unlike the field order.
     */
    public MediaFile(String path, String mimeType, long dateModified, String title, long size, int mediaType) {
        mPath = path;
        mMimeType = mimeType;

        mDateModified = dateModified;
        mTitle = title;
        mSize = size;
        mMediaType = mediaType;

    }

    public String getPath() {
        return mPath;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getMediaType() {
        return mMediaType;
    }


    public long getDateModified() {
        return mDateModified;
    }

    public long getSize() {
        return mSize;
    }

    public String getTitle() {
        return mTitle;
    }

}

package com.prinovik.mp3joiner.savefiledialog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries an export target's full path, bare file name and title, artist and album tags, and can
 * be passed through a Parcel.
 */
public class OutFile implements Parcelable{
    public String path, title, artist, album, fileName;

    public OutFile(String path, String title, String artist, String album, String fileName) {
        this.path = path;
        // Null tags become empty strings so readers need not null-check them; path and fileName
        // are kept as given.
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.fileName = fileName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other would shift every value.
     */
    protected OutFile(Parcel in) {
        path = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        fileName = in.readString();
    }

    public static final Creator<OutFile> CREATOR = new Creator<OutFile>() {
        @Override
        public OutFile createFromParcel(Parcel in) {
            return new OutFile(in);
        }

        @Override
        public OutFile[] newArray(int size) {
            return new OutFile[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
parcel.writeString(path);
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(fileName);

    }
}

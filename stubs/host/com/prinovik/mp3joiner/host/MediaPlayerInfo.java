/*
 * Stand-in for the device's media decoder: Robolectric's media player, the app's host here, knows
 * no file until it is told one. register() tells it the real duration of whatever file it is asked
 * to open, read from the file by the app's own FmpegMgr (the ffmpeg program), and no media info
 * for a file that can't be read, so that the player fails to open it as a device's would.
 * Robolectric resets it after each test: call register() where the media-store stand-in is set up.
 */
package com.prinovik.mp3joiner.host;

import com.prinovik.mp3joiner.fmpegmediaconverter.ClipItem;
import com.prinovik.mp3joiner.fmpegmediaconverter.FmpegMgr;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public final class MediaPlayerInfo {

    public static void register() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            try {
                // DataSource has no getter for what it names.
                Field source = DataSource.class.getDeclaredField("dataSource");
                source.setAccessible(true);
                ClipItem clip = new ClipItem((String) source.get(dataSource));
                FmpegMgr.getInstance(RuntimeEnvironment.getApplication()).getInfo(clip);
                return new ShadowMediaPlayer.MediaInfo((int) clip.durationInMilli, 0);
            } catch (Exception e) {
                return null;
            }
        });
    }
}

/*
 * Keeps an ordered list of audio rows in AudioMergerListAdapter and turns it into one ffmpeg job.
 * A picked file first goes through FMCUtils.getFileInfo, so a row is added only once its duration
 * is known. join checks for at least two rows and asks ExportFileDialog for the output.
 * startJoining then reads the adapter's list in its current order, so the drags and swipes made
 * before Join decide which files are joined and in what order.
 */
package com.prinovik.mp3joiner.audiojoiner;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.prinovik.mp3joiner.MediaPickActivity;
import com.prinovik.mp3joiner.ProcessingActivity;
import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.fmpegmediaconverter.ClipItem;
import com.prinovik.mp3joiner.fmpegmediaconverter.Command;
import com.prinovik.mp3joiner.fmpegmediaconverter.FMCUtils;
import com.prinovik.mp3joiner.mediapicker.DataLoader;
import com.prinovik.mp3joiner.savefiledialog.ExportFileDialog;
import com.prinovik.mp3joiner.savefiledialog.OutFile;

import java.io.File;
import java.util.List;

/**
 * The start screen: the audio files to join, in the order shown. Add picks a file with
 * MediaPickActivity, a long press drags a row to a new place, a swipe removes it, and Join asks
 * for the output file, then hands an ffmpeg concat command to ProcessingActivity.
 */
public class AudioJoinerActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult, so only the picker's result adds a row.
     */
    private static final int PICK_AUDIO_REQUEST = 1;

    private AudioMergerListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audiojoineractivity);

        mAdapter = new AudioMergerListAdapter(this);
        final DynamicListView listView = (DynamicListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        listView.enableDragAndDrop();
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so it does not also count as a click on
                // the row.
                listView.startDragging(position);
                return true;
            }
        });
        listView.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {
                // The positions arrive highest first, so each removal leaves the positions still
                // to remove in place: for [4, 1], row 4 goes before row 1.
                for (int position : reverseSortedPositions) {
                    mAdapter.remove(position);
                }
            }
        });

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(MediaPickActivity.getMediaPickIntent(AudioJoinerActivity.this,
                        DataLoader.TYPE_AUDIO, null, false, null), PICK_AUDIO_REQUEST);
            }
        });
        findViewById(R.id.join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                join();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Files deleted meanwhile leave the list.
        mAdapter.filter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the path part of the returned Uri is kept and used as a file path for ffmpeg, the
        // size and the media store lookup.
        if (requestCode == PICK_AUDIO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            addMusic(data.getData().getPath());
        }
    }

    private void addMusic(final String path) {
        // The row is added in the callback, only after ffmpeg has read the file's duration; a file
        // it can't read gives a toast and no row.
        FMCUtils.getFileInfo(this, path, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem clip) {
                mAdapter.addItem(new Music(Utils.retrieveMediaTitle(AudioJoinerActivity.this, path), path,
                        clip.durationInMilli, new File(path).length(), getAlbumId(path)));
            }

            @Override
            public void onError() {
                Toast.makeText(getApplicationContext(), "Can't read this file", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @return the media store album of the file, 0 where the store has no row for it
     */
    private long getAlbumId(String path) {
        long albumId = 0;
        // Looks in the store table of the path's volume for a row whose DATA column equals the
        // exact path; a file with no row leaves 0.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(path),
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                albumId = cursor.getLong(0);
            }
            cursor.close();
        }
        return albumId;
    }

    private void join() {
        // A concat of fewer than two inputs has nothing to join.
        if (mAdapter.getCount() < 2) {
            Toast.makeText(getApplicationContext(), "Add at least two files to join", Toast.LENGTH_SHORT).show();
            return;
        }
        String musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        // The default name carries the current time down to the second, so joins made at different
        // times get different names.
        ExportFileDialog.show(getFragmentManager(), musicDir, "Joined_" + Utils.formatDate("yyyyMMdd_HHmmss", System.currentTimeMillis()),
                "mp3", 0, new ExportFileDialog.ExportCallBack() {
                    @Override
                    public void onFileInfoSet(OutFile outFile) {
                        startJoining(outFile);
                    }
                });
    }

    /**
     * Joins the rows' files in list order with ffmpeg's concat filter into the chosen file.
     */
    private void startJoining(OutFile outFile) {
        List<Music> list = mAdapter.getList();
        // -y lets ffmpeg overwrite an output file that already exists without asking.
        Command.Builder builder = new Command.Builder().addOption("y");
        StringBuilder filter = new StringBuilder();
        long duration = 0;
        for (int i = 0; i < list.size(); i++) {
            builder.addCommand("i", list.get(i).getPath());
            // Each input i gives its audio stream [i:a]; for three files the filter reads
            // [0:a][1:a][2:a]concat=n=3:v=0:a=1, which is one audio output and no video.
            filter.append('[').append(i).append(":a]");
            // The sum is the expected length of the joined file, passed on to ProcessingActivity
            // as its total.
            duration += list.get(i).getDuration();
        }
        builder.addCommand("filter_complex", filter + "concat=n=" + list.size() + ":v=0:a=1");
        addMetadata(builder, "title", outFile.title);
        addMetadata(builder, "artist", outFile.artist);
        addMetadata(builder, "album", outFile.album);
        // The output path goes last as a bare value, after all inputs and options.
        builder.addValue(outFile.path);
        startActivity(ProcessingActivity.getStartIntent(this, AudioJoinerActivity.class, builder.build(), outFile.path,
                duration, "Joining " + outFile.fileName, R.drawable.audio_icon, null));
    }

    private static void addMetadata(Command.Builder builder, String key, String value) {
        // Null or empty values add no option, so an unset field writes no tag.
        if (!TextUtils.isEmpty(value)) {
            builder.addCommand("metadata", key + "=" + value);
        }
    }
}

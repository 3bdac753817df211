/*
 * Shows one tappable tile that starts a system recorder: the audio recorder when the media type
 * argument equals DataLoader.TYPE_AUDIO, and video capture for any other value. newInstance stores
 * the type in the arguments bundle and onCreate reads it back, so the view setup and the click
 * handler both see it. The recorder is opened through a chooser with one of two request codes.
 * onActivityResult takes only those codes with RESULT_OK and non-null data, turns the returned Uri
 * into a file path with FileUtils.getPath, and passes any non-empty path to returnResult.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.afilechooser.FileUtils;

import java.io.File;

public class RecordFragment extends MediaFragment {
    /**
     * Stays -1 when no arguments or no key were supplied; any value other than
     * DataLoader.TYPE_AUDIO, -1 included, takes the video path.
     */
    private int mMediaType=-1;

    public static RecordFragment newInstance(int mediaType) {
        RecordFragment fragment = new RecordFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putInt("ARG_MEDIA_TYPE", mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    private static final int REQUEST_CODE_CAPTURE_VIDEO = 120;
    /**
     * 121, one above the video code; onActivityResult handles both codes the same way.
     */
    private static final int REQUEST_CODE_RECORD_AUDIO =  REQUEST_CODE_CAPTURE_VIDEO+1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mMediaType = args.getInt("ARG_MEDIA_TYPE", -1);
        }
    }

    @Override
    public boolean hasOptionMenu() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.record_fragment, container, false);
        FrameLayout recordLayout = (FrameLayout) v.findViewById(R.id.record);
        TextView recordHint = (TextView) v.findViewById(R.id.record_hint);
        ImageView recordIcon = (ImageView) v.findViewById(R.id.record_icon);
        // any media type but audio is video
        recordIcon.setImageResource(mMediaType == DataLoader.TYPE_AUDIO ? R.drawable.mpick_icon_record_audio : R.drawable.mpick_icon_record_video);
        recordHint.setText(mMediaType == DataLoader.TYPE_AUDIO ? "Record audio" : "Capture video");

        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaType == DataLoader.TYPE_AUDIO) {
                    recordAudio();
                } else {
                    captureVideo();
                }
            }
        });
        return v;
    }

    private void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Launch only when some app handles the capture intent; with no handler the tap does
        // nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, "Open using"), REQUEST_CODE_CAPTURE_VIDEO);
        }
    }

    private void recordAudio() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, "Open using"), REQUEST_CODE_RECORD_AUDIO);
        }
    }

    /**
     * Builds <app external movies dir>/albumName and tries to create it. mkdirs also returns false
     * when the directory already exists, so the "not created" log does not always mean failure,
     * and the File is returned either way.
     */
    public File getAlbumStorageDir(Context context, String albumName) {
        // Get the directory for the app's private movies directory.
        File file = new File(context.getExternalFilesDir(
                Environment.DIRECTORY_MOVIES), albumName);
        if (file.mkdirs()) {
            Log.i("Dir::", file.getAbsolutePath());
        } else {
            Log.i("Dir", "Directory not created");
        }
        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_CAPTURE_VIDEO || requestCode == REQUEST_CODE_RECORD_AUDIO) {
                final String path = FileUtils.getPath(getActivity(), data.getData());
                // A Uri that cannot be mapped to a non-empty path is dropped without any message.
                if (!TextUtils.isEmpty(path)) {
                    returnResult(FileUtils.getPath(getActivity(), data.getData()));
                }
            }
        }
    }
}

/*
 * Lets the user pick one audio or video file from outside the media lists and passes its file path
 * to returnResult. newInstance stores the media type in the arguments, onCreate reads it back, and
 * onCreateView turns it into a MIME type and hint text, throwing for any other type. A tap runs
 * pickFile, which opens a content picker for that MIME type or, failing that, the built-in
 * FileChooserActivity. onActivityResult then turns the returned URI into a path and checks that
 * the file exists before returning it.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.afilechooser.FileChooserActivity;
import com.prinovik.mp3joiner.afilechooser.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class BrowseFragment extends MediaFragment {

    private static final int GET_FILE_REQUEST_CODE = 100;

    private int mMediaType;
    private String mMimeType;

    FrameLayout mSelectFile;

    /**
     * The type goes into the arguments bundle, which the framework keeps when the fragment is
     * recreated.
     */
    public static BrowseFragment newInstance(int mediaType) {

        Bundle args = new Bundle();
        args.putInt("ARG_MEDIA_TYPE", mediaType);

        BrowseFragment fragment = new BrowseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when the argument is missing, and onCreateView rejects that value.
        mMediaType = getArguments().getInt("ARG_MEDIA_TYPE", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_fragment, container, false);
        mSelectFile = (FrameLayout) view.findViewById(R.id.select_file);

        String tag = "";

        // Only TYPE_VIDEO and TYPE_AUDIO are accepted; any other type throws while the view is
        // created.
        switch (mMediaType) {
            case DataLoader.TYPE_VIDEO:
                mMimeType = "video/*";
                tag = "video";
                break;
            case DataLoader.TYPE_AUDIO:
                mMimeType = "audio/*";
                tag = "audio";
                break;
            default:
                throw new IllegalArgumentException(mMediaType + " is unknown data type");
        }

        TextView browsingHint = (TextView) view.findViewById(R.id.browsing_hint);
        browsingHint.setText(getString(R.string.mpick_open_browse_hint, tag.toLowerCase()));

        mSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile();
            }
        });

        return view;
    }

    @Override
    public boolean hasOptionMenu() {
        // This tab offers no options menu.
        return false;
    }

    private void pickFile() {
        Intent intent = FileUtils.createGetContentIntent();
        intent.setType(mMimeType);

        try {
            // The system chooser always starts, so an intent no app answers is caught here
            if (intent.resolveActivity(getActivity().getPackageManager()) == null) throw new ActivityNotFoundException();
            startActivityForResult(Intent.createChooser(intent, "Pick a File"), GET_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // No app can handle the content intent, fall back to the built-in file chooser
            Intent i = new Intent(getActivity(), FileChooserActivity.class);
            // The fallback chooser gets an empty include-extension list, and folder selection is
            // off.
            ArrayList<String> ext = new ArrayList<>();
            i.putStringArrayListExtra(FileChooserActivity.EXTRA_FILTER_INCLUDE_EXTENSIONS, ext);
            i.putExtra("com.ipaulpro.afilechooser.EXTRA_SELECT_FOLDER",false);
            startActivityForResult(i, GET_FILE_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GET_FILE_REQUEST_CODE:
                // A cancelled pick or a result with no URI does nothing.
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    // Maps the content URI to a file path. A null or empty path shows the
                    // invalid-path toast, and a path whose file is missing shows the not-found
                    // toast.
                    String path = FileUtils.getPath(getActivity(), data.getData());
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);

                        if (file.exists()) {
                            returnResult(path);
                        } else {
                            showToast(R.string.mpick_file_not_found);
                        }
                    } else {
                        showToast(R.string.mpick_invalid_path);
                    }
                }
                break;
            default:
                // Other request codes are passed to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @SuppressLint("WrongConstant")
    private void showToast(int stringId) {
        // Built on the application context and shown centered on the screen.
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}

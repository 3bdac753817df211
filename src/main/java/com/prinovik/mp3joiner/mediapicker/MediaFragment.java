/*
 * Base fragment for media lists. It requires its host context to implement OnMediaClickListener
 * and forwards chosen paths to it. Audio playback is routed through MusicPlayer. A sort dialog is
 * offered from the options menu. The chosen sort index is stored in mCurrentSort, and applySort,
 * empty here, is the hook called after each choice. Whether the menu appears is decided by the
 * subclass's hasOptionMenu when the fragment is created.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.musicplayerdialog.MusicPlayer;

public abstract class MediaFragment extends Fragment {

    public static final String ARG_FILTER = "ARG_FILTER";

    private int mCurrentSort;

    private OnMediaClickListener mMediaClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time with a message naming the host, rather than later when a path is
        // returned.
        try {
            mMediaClickListener = (OnMediaClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnMediaClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(hasOptionMenu());
    }

    public void returnResult(String path) {
        // The listener is null before onAttach, so results sent then are dropped.
        if (mMediaClickListener != null) {
            mMediaClickListener.onMediaClicked(path);
        }
    }

    /**
     * Returns false only for types other than DataLoader.TYPE_VIDEO and TYPE_AUDIO; audio paths go
     * to MusicPlayer with the host activity.
     */
    boolean playMedia(int type, String path, String mimeType) {
        switch (type) {
            case DataLoader.TYPE_VIDEO:
                break;
            case DataLoader.TYPE_AUDIO:
                MusicPlayer.play(getActivity(), path);
                break;
            default:
                return false;
        }

        return true;
    }

    public void onPageChanged() {
        // stub
    }

    public void onReselectTab() {
        // stub
    }

    public abstract boolean hasOptionMenu();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_sort_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mpick_action_sort) {
            showSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * -1 matches neither DataLoader type, so playMedia returns false for it.
     */
    public int getMediaType() {
        return -1;
    }

    public boolean multiSelectEnabled() {
        // Multi-select comes from the "ARG_MULTI_SELECT" argument and is false when no arguments
        // were set.
        Bundle bundle = getArguments();
        return bundle != null && bundle.getBoolean("ARG_MULTI_SELECT", false);
    }

    public int getCurrentSort() {
        return mCurrentSort;
    }

    public void applySort() {

        // sub impl

    }

    public void showSortDialog() {
        // Strings to Show In Dialog with Radio Buttons


        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        // mCurrentSort preselects a radio item (0, the first option, until a choice is made); the
        // stored index is a position in R.array.mpick_sort_options, so its meaning follows that
        // array's order.
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.mpick_sort_options) , mCurrentSort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Tapping an option dismisses the dialog, stores the index and then calls
                        // applySort; cancelling leaves the sort unchanged.
                        dialogInterface.dismiss();
                        mCurrentSort = i;
                        applySort();
                    }
                })
                .setTitle("Sort")
                .setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public interface OnMediaClickListener {
        void onMediaClicked(String mediaPath);
    }

}

/*
 * Extends the cursor adapter with one listener slot for item clicks, play-button clicks and long
 * clicks, which subclasses read through getOnItemClickListener. The slot is null until
 * setOnItemClickListener is called.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class MediaAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerViewAdapter<VH> {

    private OnItemClickListener mOnItemClickListener;

    public MediaAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {

        void onClick(View view, int position);

        void onPlayClick(View view, int position);

        boolean onLongClick(View view, int position);
    }
}

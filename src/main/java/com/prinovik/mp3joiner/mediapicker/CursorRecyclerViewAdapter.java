/*
 * Adapts a database Cursor to a RecyclerView, so that item count, stable item ids and binding all
 * read from one shared cursor. Binding moves that cursor to the requested row and hands it to the
 * subclass's cursor-based onBindViewHolder. A DataSetObserver registered on the current cursor
 * flips mDataValid and refreshes the list when the cursor changes or is invalidated. swapCursor
 * moves that observer to the new cursor, updates the optional empty view and returns the old
 * cursor to the caller; changeCursor closes it instead.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private Context mContext;
    private DataSetObserver mDataSetObserver;
    private Cursor mCursor;
    /**
     * When false, getItemCount reports 0 and positional binding throws; the constructor,
     * swapCursor and the observer each set it.
     */
    private boolean mDataValid;
    /**
     * Is -1 when there is no cursor; the constructor uses getColumnIndex, which yields -1 for a
     * missing _ID column, while swapCursor throws in that case.
     */
    private int mRowIdColumn;

    private View mEmptyView;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;

        mDataValid = cursor != null;
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex(BaseColumns._ID) : -1;

        mDataSetObserver = new NotifyingDataSetObserver();
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Returns the same shared cursor object after moving it, so the caller must read the row
     * before anything else moves the cursor; the move result and mDataValid are not checked here.
     */
    public Cursor getItemAtPosition(int position) {
        if (mCursor == null) {
            return null;
        }

        mCursor.moveToPosition(position);
        return mCursor;
    }

    @Override
    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Falls back to 0 when data is invalid or the position is out of range, so several rows
        // can share id 0 in those cases.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return 0L;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Ignores the argument and always enables stable ids, which depends on getItemId returning
        // the _ID column.
        super.setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        onBindViewHolder(viewHolder, mCursor);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    /**
     * Closes the cursor that swapCursor returns; when the same cursor is passed again, swapCursor
     * returns null and nothing is closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor c = swapCursor(cursor);
        if (c != null) {
            c.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor is a no-op: no notification, no empty-view update, and null
        // is returned so changeCursor closes nothing.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null) {
            if (mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            mRowIdColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            notifyDataSetChanged();
        }

        if (mEmptyView != null) {
            // Here the hidden state is INVISIBLE, which still takes layout space, whereas
            // setEmptyView and isLoading use GONE.
            mEmptyView.setVisibility((newCursor == null || newCursor.getCount() == 0) ? View.VISIBLE : View.INVISIBLE);
        }

        return oldCursor;
    }

    @SuppressLint("WrongConstant")
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @SuppressLint("WrongConstant")
    public void isLoading(boolean isLoading) {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(!isLoading && getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }


    public Context getContext() {
        return mContext;
    }

    /**
     * Runs on the cursor it is registered with; onChanged marks data valid again after a requery,
     * onInvalidated makes the list appear empty.
     */
    private class NotifyingDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

}

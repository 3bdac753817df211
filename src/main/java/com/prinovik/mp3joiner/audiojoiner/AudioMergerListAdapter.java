/*
 * Backs the reorderable list of Music tracks to be joined. Each row shows the title, an mm:ss
 * duration, the size, and album art that Glide loads from the media store. The adapter owns one
 * mutable list. addItem, addItems, remove, swapItems and filter change that list in place and then
 * call notifyDataSetChanged. getList returns the same list object, so changes made through it send
 * no notification.
 */
package com.prinovik.mp3joiner.audiojoiner;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nhaarman.listviewanimations.util.Swappable;
import com.prinovik.mp3joiner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioMergerListAdapter extends BaseAdapter implements Swappable {
    private static final Uri ARTWORK_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

    private List<Music> mList = new ArrayList<>();
    private LayoutInflater mInflater;

    @SuppressLint("WrongConstant")
    public AudioMergerListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        if (i < 0 || i >= mList.size())
            return null;

        return mList.get(i);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mList.size())
            return -1;

        // Ids come from the Music object's hashCode, so an id follows its object through swaps
        // instead of its position; out-of-range positions give -1.
        Object object = getItem(position);
        if (object != null)
            return object.hashCode();
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void addItem(Music music) {
        if (music != null) {
            mList.add(music);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Recycled rows reuse the ViewHolder kept in the view's tag, so each row's child views are
        // looked up only once.
        if (view == null) {
            view = mInflater.inflate(R.layout.audio_grid_item, viewGroup, false);
            holder = new ViewHolder();
            holder.photo = view.findViewById(R.id.photo);
            holder.tv_audio_title = view.findViewById(R.id.tv_audio_title);
            holder.fileduration = view.findViewById(R.id.fileduration);
            holder.filesize = view.findViewById(R.id.filesize);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Music music = (Music) getItem(i);
        if (music != null) {
            holder.tv_audio_title.setText(music.getName());

            // Seconds are the total seconds minus the whole minutes converted back. For example,
            // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as 02:05. Minutes never
            // roll over into hours.
            String duration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(music.getDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(music.getDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(music.getDuration())));
            holder.fileduration.setText("Time : " + duration);
            holder.filesize.setText("Size : " + humanReadableByteCount(music.getSize(), true));

            // audio_icon shows while the art loads and when it fails to load; disk caching is
            // turned off for these images.
            Glide.with(viewGroup.getContext())
                    .load(ContentUris.withAppendedId(ARTWORK_CONTENT_URI, music.getAlbumId()))
                    .placeholder(R.drawable.audio_icon).error(R.drawable.audio_icon).dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.photo);
        }

        return view;
    }

    /**
     * Picks the unit power from the logarithm of the value. For example, 1500 bytes with si gives
     * exp 1, prefix k and 1.5 kB, while 2048 without si gives exp 1, prefix Ki and 2.0 KiB. Values
     * below one unit print as plain bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        if (bytes < unit)
            return bytes + " B";

        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public void swapItems(int sourceItem, int targetItem) {
        Collections.swap(mList, sourceItem, targetItem);
        notifyDataSetChanged();
    }

    public void remove(int pos) {
        if (pos < mList.size() && pos >= 0) {
            mList.remove(pos);
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        TextView tv_audio_title, fileduration, filesize;
        ImageView photo;
    }

    public List<Music> getList() {
        return mList;
    }

    /**
     * Drops tracks whose path is empty or no longer exists on disk, using the iterator's remove so
     * the list can shrink during the loop.
     */
    public void filter() {
        for (Iterator<Music> iterator = mList.iterator(); iterator.hasNext(); ) {
            String path = iterator.next().getPath();
            if (TextUtils.isEmpty(path) || !new File(path).exists())
                iterator.remove();
        }

        notifyDataSetChanged();
    }

    /**
     * Null or empty input leaves the list unchanged and triggers no redraw.
     */
    public void addItems(List<Music> list) {
        if (list != null && !list.isEmpty()) {
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }
}

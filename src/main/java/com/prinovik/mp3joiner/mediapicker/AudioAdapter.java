/*
 * Binds rows of an audio MediaStore cursor into list items that show title, duration, size and
 * album art, and sends taps, long presses and play-button presses to the OnItemClickListener held
 * by MediaAdapter. Whether a tap first tries to show an interstitial ad depends on the parity of
 * the shared counter Helper.AdsClick. When a tap goes through the ad, the listener call happens in
 * PassIntent: right away when no ad is ready, or later from the ad's onAdClosed callback. Because
 * that call can come later, the tapped position is kept in the field pos until then.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prinovik.mp3joiner.Helper;
import com.prinovik.mp3joiner.R;

import java.util.concurrent.TimeUnit;

public class AudioAdapter extends MediaAdapter<AudioAdapter.ViewHolder> {

    /**
     * Base URI for album artwork; bind appends the row's column 4 value to it as the id.
     */
    private static final Uri ARTWORK_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

    static Context context;
    View mView;
    private InterstitialAd mInterstitialAd;
    /**
     * Adapter position of the last tap, saved by the click listener so that PassIntent, which may
     * run only after the ad closes, reports that row.
     */
    int pos =0;

    public AudioAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;

        // One interstitial is created per adapter, and closing it continues the tap that showed it
        // by calling PassIntent.
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(R.string.InterstitialAd));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                PassIntent();
            }
        });

        LoadInterstitial();
    }

    /**
     * Requests an ad only when none is loading or already loaded, so repeated calls do not stack
     * requests.
     */
    private void LoadInterstitial() {
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * When no ad is loaded, the tap goes straight on to PassIntent instead of waiting.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }else{
            PassIntent();
        }
    }

    /**
     * Bumps Helper.AdsClick so the next tap takes the other path, then reports the saved position.
     * For example, a counter of 4 takes the ad path and becomes 5, so the next tap sees an odd
     * value, goes direct and raises it to 6.
     */
    private void PassIntent() {
        Helper.AdsClick++;
        OnItemClickListener onItemClickListener = getOnItemClickListener();
        if (onItemClickListener != null) {
            onItemClickListener.onClick(mView, pos);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        //Prevents app from crashing when repainting views if the activity is finishing
        if (!(getContext() instanceof Activity) || !((Activity) getContext()).isFinishing()) {
            holder.bind(cursor);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mediapicker_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        return holder;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mPhoto;
        ImageView mIcPlay;
        TextView mTitle;
        LinearLayout mPlay;
        TextView fileduration;
        TextView filesize;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mPhoto = (ImageView) view.findViewById(R.id.photo);
            mIcPlay = (ImageView) view.findViewById(R.id.ic_play);
            mTitle = (TextView) view.findViewById(R.id.tv_audio_title);
            mPlay = (LinearLayout) view.findViewById(R.id.play);
            fileduration = (TextView) view.findViewById(R.id.fileduration);
            filesize = (TextView) view.findViewById(R.id.filesize);
        }

        /**
         * Reads title and path by column position 0 and 1, so the cursor's projection must list
         * them first. An empty or null title falls back to the file name without its extension.
         */
        void bind(Cursor cursor) {
            if (cursor == null) {
                return;
            }

            String title = cursor.getString(0);
            String path = cursor.getString(1);

            if (TextUtils.isEmpty(title)) {
                title = Utils.getNameWithoutExtension(path);
            }

            mTitle.setText(title);

            // Splits the duration in milliseconds into minutes and leftover seconds. For example,
            // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05". Minutes are
            // not folded into hours, so 3725000 ms shows "62:05".
            String fileTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))),
                    TimeUnit.MILLISECONDS.toSeconds(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)))));

            fileduration.setText("Time : " + fileTime);

            int filesizeInt = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            // Uses SI units, so 1500000 bytes shows as "1.5 MB".
            filesize.setText("Size : " + humanReadableByteCount(filesizeInt, true));

            // Glide shows the audio icon while loading, when the URI is null and when loading
            // fails. Disk caching is off, so the art is read from the provider each time.
            Glide.with(getContext())
                    .load(ContentUris.withAppendedId(ARTWORK_CONTENT_URI, cursor.getLong(4)))
                    .fallback(R.drawable.mpick_audio_icon)
                    .error(R.drawable.mpick_audio_icon)
                    .placeholder(R.drawable.mpick_audio_icon)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mPhoto);
            mIcPlay.setColorFilter(ContextCompat.getColor(getContext(), R.color.mpick_ic_play_color_filter), PorterDuff.Mode.SRC_ATOP);

            // Listeners are replaced on every bind and read getAdapterPosition at click time, so a
            // recycled holder reports its current row. That value can be -1 when the holder has no
            // position, and the receiving listener must check for it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pos = getAdapterPosition();
                    // An even counter tries the ad first. An odd counter calls the listener
                    // directly and bumps the counter itself.
                    if(Helper.AdsClick%2 ==0){
                        showInterstitial();
                    }else{
                        Helper.AdsClick++;
                        OnItemClickListener onItemClickListener = getOnItemClickListener();
                        if (onItemClickListener != null) {
                            onItemClickListener.onClick(mView, getAdapterPosition());
                        }
                    }
                }
            });

            // With no listener set this returns false, so the long press is not consumed.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    OnItemClickListener onItemClickListener = getOnItemClickListener();
                    if (onItemClickListener != null) {
                        return onItemClickListener.onLongClick(mView, getAdapterPosition());
                    }

                    return false;
                }
            });

            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnItemClickListener onItemClickListener = getOnItemClickListener();
                    if (onItemClickListener != null) {
                        onItemClickListener.onPlayClick(mView, getAdapterPosition());
                    }
                }
            });
        }

    }

    /**
     * Formats a byte count with one decimal, using powers of 1000 with k/M/G prefixes when si is
     * true, or powers of 1024 with Ki/Mi/Gi otherwise.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the whole part of the logarithm to base unit. For example, 1500000 with unit 1000
        // gives exp 2, which picks 'M' at index 1, and 1500000 / 1000² = 1.5, giving "1.5 MB".
        // With si false, 2048 gives exp 1, "Ki" and "2.0 KiB". Values below unit, including
        // negatives, return early as plain bytes such as "999 B". String.format uses the default
        // locale, so the decimal separator can be a comma.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}

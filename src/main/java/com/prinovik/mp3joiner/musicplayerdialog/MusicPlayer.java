package com.prinovik.mp3joiner.musicplayerdialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.mediapicker.PermissionUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Displays media player for the audio file
 */

public class MusicPlayer extends DialogFragment implements DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "MusicPlayer";
    public static String ARG_FILE_URI = "ARG_FILE_URI";
    /**
     * Marker meaning focus is neither requested nor held; play requests focus again whenever the
     * state is not AUDIOFOCUS_REQUEST_GRANTED.
     */
    private static final int UNKNOWN_AUDIO_FOCUS_STATE = -1;
    private int mAudioFocusState = UNKNOWN_AUDIO_FOCUS_STATE;
    private MediaPlayer mMediaPlayer;
    private Uri mAudioUri;
    private Context mContext;
    /**
     * True until the first onResume tries to autoplay; onActivityCreated sets it again so a
     * recreated view tries once more.
     */
    private boolean mInit = true;

    FrameLayout mPlay;
    ImageView mAlbumArt;
    ImageView mPlayIcon;
    AppCompatSeekBar mSeekBar;
    TextView mTitle;
    TextView mArtist;
    TextView mTimeProgress;

    private AudioManager mAudioManager;

    /**
     * Kept so a second error closes the previous alert before a new one is shown.
     */
    private AlertDialog mPlayErrorDialog;

    /**
     * Convenience method to show the audio player fragment
     */
    public static MusicPlayer play(Activity activity, Uri fileUri) {
        // Only the activity is checked here; a null fileUri is stored and later rejected by
        // onCreate.
        if (activity == null) {
            throw new IllegalArgumentException();
        }
        MusicPlayer fragment = new MusicPlayer();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FILE_URI, fileUri);
        fragment.setArguments(args);
        fragment.setStyle(STYLE_NO_TITLE, R.style.MpTheme);
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        // Removes a player already shown under the same tag, so at most one is visible; the new
        // one is shown in its own transaction.
        if (manager.findFragmentByTag(TAG) != null) {
            ft.remove(manager.findFragmentByTag(TAG)).commit();
        }
        fragment.show(manager.beginTransaction(), TAG);
        return fragment;
    }

    /**
     * @param fileUri "file://" or "content:// "String uri
     */
    public static MusicPlayer play(Activity activity, String fileUri) {
        // A null string becomes a null Uri, which onCreate rejects with IllegalArgumentException.
        return play(activity, fileUri == null ? null : Uri.parse(fileUri));
    }

    public static Uri getUri(File file, Context context) {
        if (file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(file);
        } else {
            return FileProvider.getUriForFile(context, context.getApplicationContext()
                    .getPackageName() + ".fileprovider", file);
        }
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so 114 dp on a 480 dpi screen gives 114 × 3 = 342 px.
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Assumes arguments exist, which play always provides.
        mAudioUri = getArguments().getParcelable(ARG_FILE_URI);
        if (mAudioUri == null) {
            throw new IllegalArgumentException("file uri should not be null");
        }
    }

    @SuppressLint("WrongConstant")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_player, container, false);
        mAlbumArt = (ImageView) layout.findViewById(R.id.album_art);
        mTitle = (TextView) layout.findViewById(R.id.title);
        mArtist = (TextView) layout.findViewById(R.id.artist);
        mPlay = (FrameLayout) layout.findViewById(R.id.play);
        mPlayIcon = (ImageView) layout.findViewById(R.id.play_icon);
        mSeekBar = (AppCompatSeekBar) layout.findViewById(R.id.seek_bar);
        mTimeProgress = (TextView) layout.findViewById(R.id.time_progress);

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInit = true;
        loadSongInfo();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Returns false while a request is pending; loadSongInfo then stops and runs again from
     * onRequestPermissionsResult once access is granted. Request code 1 must match the check
     * there.
     */
    boolean checkAndGrantStoragePermission() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (PermissionUtils.hasSelfPermissions(getActivity(), perms)) {
            return true;
        } else {
            PermissionUtils.requestPermissions(this, perms, 1);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 1) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                loadSongInfo();
            } else {
                // Without read access the song cannot be looked up, so the player closes.
                dismissAllowingStateLoss();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Full width and 114 dp high, applied on every resume so it also holds after
                // recreation.
                int height = (int) convertDpToPixel(114, getActivity());
                if (params == null) {
                    params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                } else {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = height;
                }
                window.setAttributes(params);
            }
        }

        // If the player does not exist yet, for example while the permission request is pending,
        // nothing plays; mInit is cleared anyway, so this is the only autoplay attempt.
        if (mInit) {
            play(false);
            mInit = false;
        }
        super.onResume();
    }

    private void initMediaPlayer(String filePath) {
        // MediaPlayer.create returns null when the source cannot be prepared; a null path becomes
        // an empty Uri and ends in the error branch.
        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(filePath == null ? "": filePath));
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setLooping(false);
            // The seek bar works in milliseconds, so its progress maps directly to seekTo and
            // getCurrentPosition.
            mSeekBar.setMax(mMediaPlayer.getDuration());
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    postErrorPlaying();
                    // Returning true marks the error as handled, so onCompletion is not called as
                    // well.
                    return true;
                }
            });
        } else {
            postErrorPlaying();
        }
    }

    private void togglePlay() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                pause(true);
            } else {
                play(true);
            }
        }
    }

    private void play(boolean userAction) {
        if (mMediaPlayer != null) {
            acquireWakeLock();
            // requestAudioFocus returns GRANTED or FAILED, and that result is stored.
            if (mAudioFocusState != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusState = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // A user tap plays even when focus was refused; automatic starts, from the first
            // resume or a regained focus, need the grant.
            if (mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || userAction) {
                mMediaPlayer.start();
                mPlayIcon.setImageResource(R.drawable.mp_ic_pause);
                // Starts the timer loop that moves the seek bar.
                mTimerHandler.post(mTimerRunnable);
            }
        }
    }

    /**
     * Focus-loss callbacks pass false, which keeps the listener registered and the state granted,
     * so a later AUDIOFOCUS_GAIN can call play(false) without a new request; user pauses,
     * completion and onStop pass true.
     */
    private void pause(boolean releaseFocus) {
        if (releaseFocus) {
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            mAudioFocusState = UNKNOWN_AUDIO_FOCUS_STATE;
        }
        if (mMediaPlayer != null) {
            releaseWakeLock();
            mMediaPlayer.pause();
            mPlayIcon.setImageResource(R.drawable.mp_ic_play);
            mTimerHandler.removeCallbacks(mTimerRunnable);
        }
    }

    /**
     * 3,725,000 ms splits into 1 h, 2 min and 5 s and gives "01:02:05"; 65,000 ms has no hours and
     * gives "01:05".
     */
    private String getFormattedDuration(long value) {
        String result = "";
        long hours = TimeUnit.MILLISECONDS.toHours(value);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(value - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(value - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
        if (hours > 0L) {
            result = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            result = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }
        return result;
    }

    private void releaseMediaPlayer() {
        // Pausing first abandons focus, clears the screen-on flag and stops the timer before the
        // player is released.
        pause(true);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Cleared so later calls treat the player as gone.
            mMediaPlayer = null;
        }
    }

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Permanent, transient and duck-able losses all pause; no volume ducking is done.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                play(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pause(false);
            }
        }
    };

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the end of the track the icon goes back to play and focus is abandoned; the timer
        // stops, so the seek bar keeps its last position.
        pause(true);
    }

    private void acquireWakeLock() {
        // Keeps the screen on while playing through a window flag, not a PowerManager wake lock.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback stops whenever the fragment is no longer visible.
        pause(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
    }

    public void loadSongInfo() {
        String schema = mAudioUri.getScheme();
        String path = mAudioUri.getPath();

        if (ContentResolver.SCHEME_FILE.equals(schema)) {
            mAudioUri = Uri.parse(path);
        } else if (ContentResolver.SCHEME_CONTENT.equals(schema)) {
            invalidUri();
            return;
        }

        if (checkAndGrantStoragePermission()) {
            // getContentUriForPath picks the internal or external audio table by path, and the
            // DATA filter finds only files that MediaStore has indexed.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(mAudioUri.toString()),
                    new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID},
                    MediaStore.Audio.Media.DATA + "=?",
                    new String[]{mAudioUri.toString()},
                    null
            );
            if(cursor != null && cursor.moveToFirst()) {
                // The column indices follow the order of the projection above.
                String songFilePath = cursor.getString(0);
                String songTitle = cursor.getString(1);
                String songArtist = cursor.getString(2);
                long songAlbumId = cursor.getLong(3);
                initMediaPlayer(songFilePath);

                // Album art is fetched by album id, and the placeholder is shown when no art
                // exists; disk caching is off.
                Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(artworkUri, songAlbumId);
                Glide.with(getActivity())
                        .load(albumArtUri)
                        .error(R.drawable.mp_ic_placeholder)
                        .placeholder(R.drawable.mp_ic_placeholder)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mAlbumArt);

                mTitle.setText(songTitle);
                // MediaStore's "<unknown>" artist placeholder is shown as empty text.
                mArtist.setText("<unknown>".equals(songArtist) ? null : songArtist);


                Log.i("SongInfo::", songFilePath + ", " + songTitle + ", " + songArtist + ", " + songAlbumId);
            } else {
                // A file that is not in MediaStore, or a failed query, ends in the error dialog.
                postErrorPlaying();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    private void invalidUri() {
        showToast(R.string.mp_invalid_uri);
        dismissAllowingStateLoss();
    }

    @SuppressLint("WrongConstant")
    private void showToast(int msg) {
        if(mContext != null) {
            // The application context is used so the toast can outlive this dialog.
            Toast toast = Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void postErrorPlaying() {
        releaseMediaPlayer();
        showPlayErrorDialog();
    }

    @SuppressLint({"WrongConstant", "ResourceType"})
    private void showPlayErrorDialog() {
        try {
            final PackageManager packageManager = getActivity().getPackageManager();
            // Built before the alert so the OK button can launch it.
            final Intent playIntent = getAudioPlayIntent(packageManager, mAudioUri.toString());
            if (mPlayErrorDialog != null) {
                mPlayErrorDialog.dismiss();
            }

            mPlayErrorDialog = new AlertDialog.Builder(getActivity(), R.style.MpTheme)
                    .setMessage("Unable to play music file, Do you want use an external player?")
                    .setTitle(null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK opens a chooser only when some app handles the intent; the No
                            // button only closes the alert.
                            if (playIntent != null
                                    && mContext != null && playIntent.resolveActivity(packageManager) != null) {
                                mContext.startActivity(Intent.createChooser(playIntent, "Open with"));
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            // Closing the alert also closes this fragment; dismissAllowingStateLoss swallows any
            // exception if the fragment is already gone.
            mPlayErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissAllowingStateLoss();
                }
            });
            mPlayErrorDialog.show();
            // The fragment is dismissed right after the alert is shown.
            dismissAllowingStateLoss();
        } catch (Throwable ignore) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        try {
            // Any exception from the dismissal is swallowed.
            super.dismissAllowingStateLoss();
        } catch (Throwable ignore) {}
    }

    @SuppressLint("WrongConstant")
    private Intent getAudioPlayIntent(PackageManager packageManager, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(path);
        final String audioType = "audio/*";
        final String fallbackType = "*/*";
        intent.setDataAndType(getUri(file, getActivity()), audioType);
        if (intent.resolveActivity(packageManager) == null) {
            intent.setDataAndType(getUri(file, getActivity()), fallbackType);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The activity is started from mContext, so a new document (API 21+) or a new task is
            // requested; setFlags replaces earlier flags before the read grant is added.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Read access lets the chosen app open the FileProvider content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; the timer's own setProgress arrives with fromUser false and
            // does not seek.
            if (mMediaPlayer != null && fromUser) {
                mMediaPlayer.seekTo(progress);
                showElapsedTime();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The timer stops during a drag so it does not move the thumb under the finger.
            mTimerHandler.removeCallbacks(mTimerRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The timer resumes only if audio is still playing.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mTimerHandler.post(mTimerRunnable);
            }
        }
    };

    private void showElapsedTime() {
        mTimeProgress.setText(getFormattedDuration(mSeekBar.getProgress()));
    }

    /**
     * The Handler is bound to the looper of the thread that creates the fragment, and the timer
     * runs there.
     */
    private Handler mTimerHandler = new Handler();
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs every 200 ms until pause or the start of a drag removes it.
            mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
            showElapsedTime();
            mTimerHandler.postDelayed(mTimerRunnable, 200);
        }
    };
}

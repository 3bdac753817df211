/*
 * Shows a dialog that lets the user pick a folder, file name and optional title, artist and album
 * tags for an exported file, then hands them to a callback as an OutFile. The static show methods
 * pack the directory, prefix, suffix and meta-info flag into the arguments bundle. onCreate
 * normalises them into mTargetDir, mPrefix and mSuffix. onCreateView then makes the name unique,
 * and onViewCreated fills the fields and wires the buttons. Pressing Done may first show an
 * interstitial ad; the ad's close listener or its absence leads to donePressed, which rebuilds the
 * absolute path and calls the callback. INTERNAL_STORAGE is static and shared by every instance,
 * and folder text inside it is shown relative to it.
 */
package com.prinovik.mp3joiner.savefiledialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.directoryexplorer.ExplorerDialog;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * The callback lives only in mCallBack and is not put into the arguments bundle, so donePressed
 * checks it for null.
 */
public class ExportFileDialog extends DialogFragment {
    private InterstitialAd mInterstitialAd;

    public interface ExportCallBack {
        void onFileInfoSet(OutFile outFile);
    }


    public static String ARG_DEFAULT_PREFIX = "ARG_DEFAULT_PREFIX";
    public static String ARG_DEFAULT_SUFFIX = "ARG_FORMAT";
    public static String ARG_SAVE_DIR_PATH = "ARG_SAVE_DIR_PATH";
    public static String ARG_SHOW_META_INFO = "ARG_META_INFO";
    /**
     * Read once when the class loads; INTERNAL_STORAGE is derived from it and recomputed in each
     * onCreate.
     */
    public static File EXTERNAL_DIR = Environment.getExternalStorageDirectory();


    private static String INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();
    private String mPrefix, mSuffix;
    private EditText mFileName, mEdTitle, mEdArtist, mEdAlbum;
    private TextView mDirectory, mChangeFolder, mFormat, mMoreOptions;
    private RelativeLayout mCancel, mDone;
    private ExportCallBack mCallBack;
    private String mTargetDir;
    private boolean mWithMetaInfo;
    private LinearLayout mMetaInfo;

    public static ExportFileDialog show(FragmentManager fragmentManager, String saveDirPath, String defaultPrefix, @NonNull String defaultSuffix, int style, boolean showMetaInfo, ExportCallBack callBack) {
        ExportFileDialog exportFileDialog = ExportFileDialog.newInstance(saveDirPath, defaultPrefix, defaultSuffix, style, showMetaInfo, callBack);
        exportFileDialog.show(fragmentManager, "Export Dialog");
        return exportFileDialog;

    }

    /**
     * Same as the full overload but with the meta-info fields offered.
     */
    public static ExportFileDialog show(FragmentManager fragmentManager, String saveDirPath, String defaultPrefix, @NonNull String defaultSuffix, int style, ExportCallBack callBack) {
        return show(fragmentManager, saveDirPath, defaultPrefix, defaultSuffix, style, true, callBack);
    }


    private static ExportFileDialog newInstance(String saveDirPath, String defaultPrefix, @NonNull String defaultSuffix, int style, boolean showMetaInfo, ExportCallBack callBack) {

        ExportFileDialog dialog = new ExportFileDialog();


        Bundle args = new Bundle();
        args.putString(ARG_SAVE_DIR_PATH, saveDirPath);
        args.putString(ARG_DEFAULT_PREFIX, defaultPrefix);
        args.putString(ARG_DEFAULT_SUFFIX, defaultSuffix);
        args.putBoolean(ARG_SHOW_META_INFO, showMetaInfo);

        dialog.setArguments(args);
        dialog.setCallBack(callBack);


        // A style of 0 means "use the default", which is R.style.FsdTheme.
        int actualStyle = (style == 0) ? R.style.FsdTheme : style;
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, actualStyle);


        return dialog;
    }

    public void setCallBack(ExportCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recomputed from EXTERNAL_DIR each time, so the slash check below adds at most one "/".
        INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();

        //make sure internal storage ends with "/"
        if (!INTERNAL_STORAGE.endsWith("/")) {
            INTERNAL_STORAGE += "/";
        }

        Bundle args = getArguments();


        String saveDirPath = args.getString(ARG_SAVE_DIR_PATH);
        // Falls back to external storage when the path is empty. It also falls back when mkdirs
        // fails and the path is not an existing, non-hidden directory. mkdirs returns false for a
        // folder that already exists, so an existing visible folder still passes through the
        // second check.
        if (TextUtils.isEmpty(saveDirPath) || (!new File(saveDirPath).mkdirs() && !(new File(saveDirPath).exists() && new File(saveDirPath).isDirectory() && !(new File(saveDirPath).isHidden())))) {
            mTargetDir = INTERNAL_STORAGE;
        } else {
            mTargetDir = new File(saveDirPath).getAbsolutePath();
        }


        String defaultSuffix = args.getString(ARG_DEFAULT_SUFFIX);
        // The suffix is required. A null, blank or one-character value such as "." throws.
        // Otherwise it is lower-cased, and a leading dot is added below, so "MP3" becomes ".mp3".
        if (defaultSuffix == null || TextUtils.isEmpty(defaultSuffix.trim())) {
            throw new IllegalArgumentException("Format should not be null");
        } else if (defaultSuffix.length() <= 1) {
            throw new IllegalArgumentException("Invalid format");
        } else {
            mSuffix = defaultSuffix.toLowerCase();
        }

        mPrefix = args.getString(ARG_DEFAULT_PREFIX);

        if (TextUtils.isEmpty(mPrefix)) {
            // With no prefix given, the current time in milliseconds becomes the file name.
            mPrefix = "" + new Date().getTime();
        }


        // Later code concatenates mTargetDir directly with the name and compares it against
        // INTERNAL_STORAGE, so it must end with "/".
        if (!mTargetDir.endsWith("/")) {
            mTargetDir += "/";
        }

        if (!mSuffix.startsWith(".")) {
            mSuffix = "." + mSuffix;
        }

        mWithMetaInfo = args.getBoolean(ARG_SHOW_META_INFO);


    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Removes the title bar at window level, alongside the STYLE_NO_TITLE set in
            // newInstance.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if (window != null) {
            // Keeps the keyboard hidden when the dialog opens and resizes the window when it
            // appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_exportfile, container, false);

        // The ad is created and loaded as soon as the view exists, so it may be ready by the time
        // Done is pressed.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.InterstitialAd));
        mInterstitialAd.setAdListener(new AdListener(){

            // Closing the ad is what completes the export when an ad was shown.
            @Override public void onAdClosed() {
                PassIntent();
            }
        });
        LoadInterstitial();


        mFileName = (EditText) view.findViewById(R.id.file_name);
        mFormat = (TextView) view.findViewById(R.id.format);

        mDirectory = (TextView) view.findViewById(R.id.directory);
        mChangeFolder = (TextView) view.findViewById(R.id.change_folder);

        mCancel = (RelativeLayout) view.findViewById(R.id.cancel_action);
        mDone = (RelativeLayout) view.findViewById(R.id.done_action);

        mMetaInfo = (LinearLayout) view.findViewById(R.id.meta_info);

        mMoreOptions = (TextView) view.findViewById(R.id.more_options);
        mEdAlbum = (EditText) view.findViewById(R.id.ed_album);
        mEdArtist = (EditText) view.findViewById(R.id.ed_artist);
        mEdTitle = (EditText) view.findViewById(R.id.ed_title);

        mMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag fields stay hidden until "more options" is tapped, and that link
                // disappears once used.
                mMetaInfo.setVisibility(View.VISIBLE);
                mMoreOptions.setVisibility(View.GONE);
            }
        });

        mMetaInfo.setVisibility(View.GONE);
        mMoreOptions.setVisibility(mWithMetaInfo ? View.VISIBLE : View.GONE);


        // Runs after onCreate has fixed mTargetDir, mPrefix and mSuffix, and before fillTxtFields
        // copies mPrefix into the name field.
        genUniqueFileName();

        return view;
    }
    private void LoadInterstitial(){
        // Skips a new request while one is in flight or an ad is already waiting.
        if(!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()){
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(interstitialRequest);
        }
    }
    private void showInterstitial(){
        // If no ad is ready, the export runs at once instead of waiting for onAdClosed.
        if(mInterstitialAd != null && mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
        }else{
            PassIntent();
        }
    }

    private void PassIntent(){

        donePressed();
    }

    //append a counter to the prefix until the file name is unique in the target dir
    private void genUniqueFileName() {
        // For prefix "song" and suffix ".mp3", where song.mp3 and song1.mp3 exist, the loop tries
        // "", "1", then "2" and leaves mPrefix as "song2".
        String namePrefix = mPrefix;
        String nameSuffix = mSuffix;
        String path = mTargetDir;
        String counter = "";

        int i = 0;
        while (new File(path, namePrefix + counter + nameSuffix).exists()) {
            counter = String.format(Locale.ENGLISH, "%d", ++i);
        }

        mPrefix = namePrefix + counter;


    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fillTxtFields();

    }


    private void fillTxtFields() {
        String targetDir = mTargetDir;
        // A folder inside external storage is shown relative to it. With INTERNAL_STORAGE
        // "/sdcard/", the folder "/sdcard/Music/" displays as "/Music/", and the storage root
        // itself displays as "/".
        if (targetDir.startsWith(INTERNAL_STORAGE)) {
            targetDir = targetDir.substring(INTERNAL_STORAGE.length());
            if (!targetDir.startsWith("/")) {
                targetDir = "/" + targetDir;
            }
        }
        mDirectory.setText(targetDir);
        mFormat.setText(mSuffix);
        mFileName.setText(mPrefix);

        // The listeners are wired only after the fields hold their initial values.
        initActionsListener();
    }

    /**
     * Applies the folder chosen in ExplorerDialog, using the same slash rule and relative display
     * as fillTxtFields.
     */
    private void saveDirChanged(File dir) {
        this.mTargetDir = dir.getAbsolutePath();

        if (!mTargetDir.endsWith("/")) {
            mTargetDir += "/";
        }

        String targetDir = this.mTargetDir;
        if (targetDir.startsWith(INTERNAL_STORAGE)) {
            targetDir = targetDir.substring(INTERNAL_STORAGE.length());
            if (!targetDir.startsWith("/")) {
                targetDir = "/" + targetDir;
            }
        }
        mDirectory.setText(targetDir);

    }

    private void initActionsListener() {


        mChangeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker's result arrives asynchronously through onSelectedDir.
                ExplorerDialog.show(getFragmentManager(), null, 0, new ExplorerDialog.DirectorySelectionCallBack() {
                    @Override
                    public void onSelectedDir(File file) {
                        saveDirChanged(file);
                    }
                });
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done goes through the ad first; donePressed runs either now or when the ad
                // closes.
                showInterstitial();
            }
        });


    }

    private boolean isValidName(String fileName) {
        // An empty name is accepted here; donePressed has already replaced an empty name with a
        // timestamp before calling this.
        if (TextUtils.isEmpty(fileName)) {
            return true;
        }

        // Any one of these characters rejects the name; other characters, spaces included, are
        // allowed.
        String[] invalidChars = new String[]{"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};

        for (String s : invalidChars) {
            if (fileName.contains(s)) {
                return false;
            }
        }


        return true;
    }

    private void donePressed() {

        // The typed name replaces the generated prefix, trimmed of surrounding spaces.
        mPrefix = mFileName.getText().toString().trim();

        if (TextUtils.isEmpty(mPrefix)) {
            mPrefix = "" + new Date().getTime();
        }


        if (!isValidName(mPrefix)) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Invalid file name", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // The format is re-read from its field and lower-cased. Below, a shown folder such as
            // "/Music/" loses its leading slash via substring(1), so INTERNAL_STORAGE + "Music/"
            // rebuilds "/sdcard/Music/".
            mSuffix = mFormat.getText().toString().toLowerCase().trim();

            //append root dir to save path, when the folder is shown relative to it
            if (mTargetDir.startsWith(INTERNAL_STORAGE))
                mTargetDir = INTERNAL_STORAGE + mDirectory.getText().toString().substring(1);
            //ensure that the new save path ends with a "/"
            if (!mTargetDir.endsWith("/")) {
                mTargetDir += "/";
            }

            // path is the full target, such as "/sdcard/Music/song2.mp3"; fileName holds only
            // "song2.mp3". The tag texts are passed even if the meta-info section stayed hidden.
            OutFile outFile = new OutFile(mTargetDir + mPrefix + mSuffix, mEdTitle.getText().toString(), mEdArtist.getText().toString(), mEdAlbum.getText().toString(), mPrefix + mSuffix);
            //pass results to callback
            if (mCallBack != null)
                mCallBack.onFileInfoSet(outFile);
            // The dialog closes only for a valid name; an invalid one leaves it open after the
            // toast.
            dismiss();
        }


    }


}

/*
 * Shows a folder picker that browses directories under external storage and reports the chosen
 * folder through DirectorySelectionCallBack. show puts the initial directory into the fragment
 * arguments. onCreate accepts that directory only if it exists, is a directory and is not hidden;
 * otherwise browsing starts at the storage root. Once the view exists, init wires the controls and
 * calls refreshList, which checks storage permissions and then puts the visible subdirectories of
 * mCurrentDirectory into FileExplorerAdapter. Going back stops at the storage root, and a second
 * dialog can create a folder and move into it.
 */
package com.prinovik.mp3joiner.directoryexplorer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.mediapicker.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExplorerDialog extends DialogFragment {

    /**
     * The storage root is both the starting directory and the upper limit of navigation;
     * isRootReached compares paths against it.
     */
    private static final String ROOT_INITIAL_DIRECTORY = Environment.getExternalStorageDirectory().getPath();
    private static final String DEFAULT_INITIAL_DIRECTORY = ROOT_INITIAL_DIRECTORY;
    public static final String ARGS_INIT_DIRECTORY = "ARGS_INIT_DIRECTORY";

    private static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] PERMISSIONS_STORAGE = {
            READ_STORAGE_PERMISSION,
            WRITE_STORAGE_PERMISSION
    };

    private static final int STORAGE_REQUEST = 1;

    LinearLayout mBack;
    ImageView mBackIcon;
    TextView mFolderName;
    ImageView mAddFolder;
    ListView mList;
    RelativeLayout mCancel;
    RelativeLayout mSelect;

    private FileExplorerAdapter mAdapter;
    /**
     * The one piece of navigation state: list taps, the back row and folder creation all change it
     * and then call refreshList.
     */
    private File mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
    private DirectorySelectionCallBack mCallBack;

    public interface DirectorySelectionCallBack {
        void onSelectedDir(File dir);
    }

    /**
     * A style of 0 selects DsdTheme.
     */
    public static ExplorerDialog show(FragmentManager fragmentManager, String initialDir, int style, DirectorySelectionCallBack callBack) {
        if (fragmentManager == null)
            throw new IllegalArgumentException("fragmentManager should not be null");

        ExplorerDialog dialog = ExplorerDialog.newInstance(initialDir, style, callBack);
        dialog.show(fragmentManager, "Select Folder");
        return dialog;
    }

    private static ExplorerDialog newInstance(String initialDir, int style, DirectorySelectionCallBack callBack) {
        ExplorerDialog dialog = new ExplorerDialog();

        Bundle bundle = new Bundle();
        bundle.putString(ARGS_INIT_DIRECTORY, initialDir);
        dialog.setArguments(bundle);

        dialog.setCallBack(callBack);
        dialog.setStyle(STYLE_NO_TITLE, style == 0 ? R.style.DsdTheme : style);

        return dialog;
    }

    public void setCallBack(DirectorySelectionCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attachment happens after newInstance stored the callback, so an activity implementing
        // DirectorySelectionCallBack replaces it.
        if (context != null && (context instanceof DirectorySelectionCallBack))
            mCallBack = (DirectorySelectionCallBack) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Once detached, Select closes the dialog without reporting a directory.
        mCallBack = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            String dir = arguments.getString(ARGS_INIT_DIRECTORY);
            if (!TextUtils.isEmpty(dir)) {
                File file = new File(dir);
                // A missing, hidden or non-directory path is ignored, and the storage-root default
                // stays.
                if (file.exists() && file.isDirectory() && !file.isHidden())
                    mCurrentDirectory = new File(dir);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_directoryexplorer, container, false);
        mBack = view.findViewById(R.id.back);
        mBackIcon = view.findViewById(R.id.ic_back);
        mFolderName = view.findViewById(R.id.folder_name);
        mAddFolder = view.findViewById(R.id.add_folder);
        mList = view.findViewById(R.id.list);
        mCancel = view.findViewById(R.id.cancel);
        mSelect = view.findViewById(R.id.select);
        return view;
    }

    private AdapterView.OnItemClickListener mOnFolderClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows hold File objects, so a tap moves into that folder.
            File file = mAdapter.getItem(position);
            mCurrentDirectory = file;
            refreshList();
        }
    };

    private void init() {
        // Starts with a null list, which BindAdapter shows as empty until refreshList supplies
        // files.
        mAdapter = new FileExplorerAdapter(getActivity(), null);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mOnFolderClicked);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root the back row does nothing, so navigation never goes above external
                // storage.
                if (isRootReached())
                    return;

                // A path with no parent leaves the current directory unchanged.
                File file = mCurrentDirectory.getParentFile();
                if (file != null) {
                    mCurrentDirectory = file;
                    refreshList();
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null)
                    mCallBack.onSelectedDir(mCurrentDirectory);

                dismiss();
            }
        });

        mAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDirDialog();
            }
        });

        // Consuming the back key on release makes it go up one folder instead of closing the
        // dialog; at the root, onBackPressed dismisses instead.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });

        refreshList();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        init();
    }

    /**
     * Returns true when PermissionUtils reports both read and write permissions held. Otherwise it
     * starts a request and returns false, and listing resumes from onRequestPermissionsResult.
     */
    boolean checkAndGrantStoragePermission() {
        if (PermissionUtils.hasSelfPermissions(getActivity(), PERMISSIONS_STORAGE))
            return true;

        PermissionUtils.requestPermissions(this, PERMISSIONS_STORAGE, STORAGE_REQUEST);
        return false;
    }

    /**
     * Below the root this reuses the back row's click handler, so the key and the on-screen row
     * navigate the same way.
     */
    public void onBackPressed() {
        if (isRootReached())
            dismiss();
        else
            mBack.callOnClick();
    }

    @SuppressLint("WrongConstant")
    private void refreshList() {
        // Without permission nothing is listed yet; the listing is retried once the request is
        // answered.
        if (!checkAndGrantStoragePermission())
            return;

        List<File> files = new ArrayList<>();

        // The back icon and its click sound are hidden at the root, where the back row does
        // nothing.
        if (isRootReached()) {
            mBackIcon.setVisibility(View.GONE);
            mBack.setSoundEffectsEnabled(false);
        } else {
            mBackIcon.setVisibility(View.VISIBLE);
            mBack.setSoundEffectsEnabled(true);
        }

        mFolderName.setText(mCurrentDirectory.getName());

        // A current directory that is missing or not a directory is passed to mkdirs before
        // listing.
        if (!(mCurrentDirectory.exists() && mCurrentDirectory.isDirectory()))
            mCurrentDirectory.mkdirs();

        // listFiles returns null when the path cannot be listed, for example when it is unreadable
        // or not a directory.
        File[] list = mCurrentDirectory.listFiles();
        if (list == null) {
            File unlisted = mCurrentDirectory;
            // Walk up until a readable directory or the root is reached, then list that one
            while (!(mCurrentDirectory.exists() && mCurrentDirectory.isDirectory() && !mCurrentDirectory.isHidden())) {
                // The walk never goes above the root, so it stops there even if the root itself is
                // unusable.
                if (isRootReached())
                    break;

                mCurrentDirectory = mCurrentDirectory.getParentFile();

                // A null parent falls back to the storage root, so the loop always holds a File.
                if (mCurrentDirectory == null)
                    mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
            }
            // This is a reference comparison, and each step up makes a new File. A directory that
            // moved gets a fresh listing; if nothing moved, the adapter receives an empty list.
            if (mCurrentDirectory != unlisted) {
                refreshList();
                return;
            }
        } else {
            for (File file : list) {
                // Plain files and hidden folders are left out.
                if (file.isDirectory() && !file.isHidden()) {
                    files.add(file);
                }
            }
        }

        mAdapter.changeList(files);
    }

    private boolean isRootReached() {
        return mCurrentDirectory.getPath().equals(new File(DEFAULT_INITIAL_DIRECTORY).getPath());
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        if (window != null) {
            // Copies the current attributes before overriding the size, so other window settings
            // are kept. The dialog then spans the full height and wraps its width.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // A window feature has to be requested before the dialog receives its content view.
        if (window != null)
            window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @SuppressLint("ResourceType")
    private void showAddDirDialog() {
        // The layout's root is the EditText itself, inflated without a parent.
        final EditText editText = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dialog_createfolder, null, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            editText.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), R.color.colorAccent));

        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DsdTheme)
                .setView(editText)
                .setTitle("Folder name:")
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, so input of only spaces becomes empty and is
                        // ignored.
                        validateNewFolderCreation(editText.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done action validates the name like Create does, then closes the
                // dialog itself, since an editor action does not dismiss it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateNewFolderCreation(editText.getText().toString().trim());
                    if (dialog != null)
                        dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        Window window = dialog.getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
    }

    private void validateNewFolderCreation(String newFolderName) {
        // One toast is prepared up front and reused for whichever error message applies.
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), null, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Empty names return silently, without a message.
        if (TextUtils.isEmpty(newFolderName))
            return;

        if (!isFilenameValid(newFolderName)) {
            toast.setText("Invalid folder name");
            toast.show();
            return;
        }

        File file = new File(mCurrentDirectory, newFolderName);
        // An existing visible folder with that name is opened instead of being created.
        if (file.exists() && file.isDirectory() && !file.isHidden()) {
            mCurrentDirectory = file;
            refreshList();
            return;
        }

        // mkdirs also creates any missing parents; on success the new folder becomes current.
        if (file.mkdirs()) {
            mCurrentDirectory = file;
            refreshList();
        } else {
            toast.setText("Failed to create new folder");
            toast.show();
        }
    }

    private boolean isFilenameValid(String filename) {
        // A name containing any of these characters is rejected, e.g. a/b fails because of the
        // slash. Empty names pass here, but the caller already returns on them.
        String illegalCharacters[] = {"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
        if (TextUtils.isEmpty(filename))
            return true;

        for (String illegalCharacter : illegalCharacters) {
            if (filename.contains(illegalCharacter)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When PermissionUtils.verifyPermissions accepts the results, the skipped listing runs;
        // otherwise the picker closes.
        switch (requestCode) {
            case STORAGE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (PermissionUtils.verifyPermissions(grantResults))
                    refreshList();
                else
                    dismiss();
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

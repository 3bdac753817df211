/*
 * Browses external storage as a list that starts at the storage root. showDir rebuilds the list
 * for one folder. A tap either descends through showDir or ends the activity with the file's Uri.
 * Back climbs to the parent until the root is reached, where it leaves. mFiles and the adapter's
 * names are filled in the same order, so a list position indexes straight into mFiles.
 */
package com.prinovik.mp3joiner.afilechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The built-in file chooser, for when no app takes a get-content intent: lists the folders and
 * files of external storage, opens a tapped folder and returns a tapped file as the result's data.
 * EXTRA_FILTER_INCLUDE_EXTENSIONS limits the files listed to those extensions (empty: all).
 */
public class FileChooserActivity extends ListActivity {
    public static final String EXTRA_FILTER_INCLUDE_EXTENSIONS = "com.ipaulpro.afilechooser.EXTRA_FILTER_INCLUDE_EXTENSIONS";

    /**
     * Fixed when the activity is built; onBackPressed compares the shown folder with it to decide
     * when back leaves instead of climbing.
     */
    private final File mRoot = Environment.getExternalStorageDirectory();
    private File mDir;
    private final List<File> mFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDir(mRoot);
    }

    private void showDir(File dir) {
        mDir = dir;
        setTitle(dir.getName());
        // Read again on every showDir, so the filter holds in every folder; a null or empty list
        // lets every file through.
        ArrayList<String> extensions = getIntent().getStringArrayListExtra(EXTRA_FILTER_INCLUDE_EXTENSIONS);
        // Null when the folder can't be listed, which leaves the list empty.
        File[] files = dir.listFiles();
        mFiles.clear();
        List<String> names = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                // Folders are never filtered by extension; only hidden entries are dropped. The
                // extension is the text after the last dot, compared case-sensitively, so
                // "song.MP3" is dropped under the filter ["mp3"]. A name with no dot is compared
                // whole, since lastIndexOf gives -1 and substring starts at 0.
                if (file.isHidden() || (file.isFile() && extensions != null && !extensions.isEmpty()
                        && !extensions.contains(name.substring(name.lastIndexOf('.') + 1)))) {
                    continue;
                }
                mFiles.add(file);
                // The slash marks folders only in the shown text; mFiles keeps the File itself.
                names.add(file.isDirectory() ? name + "/" : name);
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = mFiles.get(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mDir.equals(mRoot)) {
            super.onBackPressed();
        } else {
            showDir(mDir.getParentFile());
        }
    }
}

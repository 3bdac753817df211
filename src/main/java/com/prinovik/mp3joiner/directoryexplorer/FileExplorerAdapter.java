/*
 * Shows directory entries for the folder picker as rows holding the folder name. BindAdapter asks
 * it to create a row view and then to fill it.
 */
package com.prinovik.mp3joiner.directoryexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinovik.mp3joiner.R;

import java.io.File;
import java.util.List;

public class FileExplorerAdapter extends BindAdapter<File> {

    public FileExplorerAdapter(Context context, List<File> items) {
        super(context, items);
    }

    @Override
    public View newView(Context context, int i, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_directoryitem, parent, false);
        // The holder stays in the view's tag, so bindView finds the name view on recycled rows
        // without a new lookup.
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, File item) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(item);
    }

    private class ViewHolder {
        TextView mFolderName;

        ViewHolder(View view) {
            mFolderName = view.findViewById(R.id.folder_name);
        }

        void bind(File file) {
            // For a null, hidden or non-directory entry the text is not set, so a recycled row
            // keeps its previous name.
            if (file != null && !file.isHidden() && file.isDirectory())
                mFolderName.setText(file.getName());
        }
    }
}

/*
 * Lists the device's audio files from a CursorLoader in a RecyclerView backed by AudioAdapter,
 * with live search, a sort order, swipe refresh, a banner ad and a long-press menu to share,
 * delete or set a file as ringtone. onActivityCreated starts the loader. onCreateLoader shows the
 * spinner and builds the query from the filter bundle and getCurrentSort(), and onLoadFinished
 * hands the cursor to the adapter and shows the list. Search edits and applySort both restart the
 * loader with the current filter. A tap passes the row's path to returnResult and sets
 * mRestoreList, so the next onStop clears the search box.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.prinovik.mp3joiner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioFragment extends MediaFragment {
    /**
     * The id lives in the activity-wide LoaderManager, so other fragments on the same activity
     * need different ids.
     */
    private static final int LOADER_ID = 1;

    /** The list's orders, as mpick_sort_options names them: newest first, by title. */
    private static final String[] SORT_ORDERS = {MediaStore.Audio.Media.DATE_MODIFIED + " DESC", MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC"};

    RecyclerView mRecyclerView;

    SwipeRefreshLayout mSwipeRefresh;

    RelativeLayout mLoading;

    EditText mEditSearch;


    private AdView mBannerAd;

    AudioAdapter mAdapter;

    /**
     * Trimmed search text. It starts empty so onTextChanged can compare against it without a null
     * check.
     */
    private String mFilter = "";

    /**
     * Set after an item is picked; onStop reads it and resets it.
     */
    private boolean mRestoreList;

    /**
     * Row cursor saved by onLongClick for the options dialog's handler, which runs after the long
     * press has returned.
     */
    Cursor cursor;

    @Override
    public boolean hasOptionMenu() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        mLoading = (RelativeLayout) view.findViewById(R.id.loading);
        mEditSearch = (EditText) view.findViewById(R.id.ed_search);

        mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorAccent));
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-runs the existing loader's query with the filter it was created with. The
                // refresh is reachable only while the search box is empty, because onTextChanged
                // disables swipe refresh otherwise.
                getActivity().getSupportLoaderManager().getLoader(LOADER_ID).forceLoad();
            }
        });

        mBannerAd = (AdView) view.findViewById(R.id.banner_AdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad is requested whatever the network state; its visibility is decided once, from
        // connectivity at view creation.
        mBannerAd.loadAd(adRequest);

        if(isOnline()){
            mBannerAd.setVisibility(View.VISIBLE);
        }else{
            mBannerAd.setVisibility(View.GONE);
        }

        LinearLayoutManagerWithSmoothScroller llm = new LinearLayoutManagerWithSmoothScroller(getActivity().getApplicationContext());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(llm);

        // The adapter starts with no cursor, and rows appear when onLoadFinished hands over the
        // first one.
        mAdapter = new AudioAdapter(getActivity(), null);
        mAdapter.setEmptyView(view.findViewById(R.id.no_data));
        mAdapter.setOnItemClickListener(mItemClickListener);

        mRecyclerView.setAdapter(mAdapter);

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Compares trimmed text so whitespace-only edits do not reload; typing "rock "
                // after "rock" trims to the same value and is ignored.
                if (!mFilter.equals(charSequence.toString().trim())) {
                    mFilter = charSequence.toString().trim();
                    // Swipe refresh is enabled only while the filter is empty.
                    mSwipeRefresh.setEnabled(TextUtils.isEmpty(mFilter));

                    Bundle bundle = new Bundle();
                    bundle.putString(ARG_FILTER, mFilter);
                    // restartLoader drops the old loader and calls onCreateLoader again with the
                    // new bundle, so the query uses the new filter.
                    getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundle, mLoadingCallback);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return view;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network; a network that is still connecting counts
        // as online.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    public void onStop() {
        super.onStop();
        // After a pick, leaving the screen clears the search through onPageChanged. Clearing the
        // text fires onTextChanged, which reloads the full list. The flag is then reset so later
        // stops leave the search alone.
        if (mRestoreList) {
            onPageChanged();
        }
        mRestoreList = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already registered under LOADER_ID, keeping its original
        // args, or creates one with null args. forceLoad then starts the query at once.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, mLoadingCallback).forceLoad();
    }

    @Override
    public void applySort() {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_FILTER, mFilter);
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundle, mLoadingCallback);
    }

    @Override
    public void onReselectTab() {
        // Does nothing while the list is hidden, which is the case during a load, or when there
        // are no rows to scroll to.
        if (mRecyclerView != null && mAdapter != null && mRecyclerView.getVisibility() == View.VISIBLE) {
            if (mAdapter.getItemCount() > 0) {
                mRecyclerView.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    public void onPageChanged() {
        if (mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText())) {
            // Only non-empty text is cleared. The resulting onTextChanged sets the filter to empty
            // and reloads the list.
            mEditSearch.setText(null);
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoadingCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        @SuppressLint("WrongConstant")
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Shows the spinner and hides the list until onLoadFinished reverses both.
            mLoading.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
            mAdapter.isLoading(true);
            // Null args, as on the first initLoader, give a null filter.
            CursorLoader loader = (CursorLoader) DataLoader.getAudioLoader(getActivity(), args != null ? args.getString(ARG_FILTER) : null);
            // getCurrentSort() indexes SORT_ORDERS, so it must return 0 or 1.
            loader.setSortOrder(SORT_ORDERS[getCurrentSort()]);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Loader callbacks can arrive after the fragment has been detached; in that case the
            // views are left untouched.
            if (isAdded()) {
                mLoading.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mAdapter.changeCursor(cursor);
                mAdapter.isLoading(false);
                // Also stops the swipe-refresh spinner started by onRefresh.
                mSwipeRefresh.setRefreshing(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (isAdded()) {
                // The loader is about to close its cursor, so the adapter is given null instead.
                mAdapter.changeCursor(null);
            }
        }
    };

    private MediaAdapter.OnItemClickListener mItemClickListener = new MediaAdapter.OnItemClickListener() {
        @Override
        public void onClick(View v, int position) {
            // A position of -1 comes from a holder with no adapter position, and such clicks are
            // ignored.
            if (position < 0) {
                return;
            }

            Cursor cur = mAdapter.getItemAtPosition(position);
            if (cur == null) {
                return;
            }

            // Column 1 of the row is the file path; setting the flag makes the next onStop clear
            // the search.
            returnResult(cur.getString(1));
            mRestoreList = true;
        }

        @Override
        public void onPlayClick(View v, int position) {
            if (position < 0) {
                return;
            }

            Cursor cur = mAdapter.getItemAtPosition(position);

            if (cur == null) {
                return;
            }

            // Passes the path from column 1 and the title from column 0.
            playMedia(DataLoader.TYPE_AUDIO, cur.getString(1), cur.getString(0));

        }

        @Override
        public boolean onLongClick(View v, int position) {
            if (position < 0) {
                return false;
            }

            // Kept in a field because the dialog's item handler reads it after this method
            // returns.
            cursor = mAdapter.getItemAtPosition(position);
            if (cursor == null) {
                return false;
            }

            // The item handler below matches these exact labels, so the text here and in those
            // comparisons must stay the same.
            myList = new ArrayList<String>();
            myList.add("Share");
            myList.add("Delete");
            myList.add("Set as Rigntone");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_option, null);
            builder.setView(dialogView);

            ListView myListView = (ListView) dialogView.findViewById(R.id.mylistview);

            // The dialog is created before the list listener is set, so the listener can cancel
            // it.
            final AlertDialog alert = builder.create();
            myListView.setAdapter(new MyAdapter(getActivity(), R.layout.dialog_optionitem, myList));

            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The chosen option is found by comparing the clicked label with the literals
                    // added above.
                    if (myList.get(position) == "Share") {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("audio/*");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + new File(cursor.getString(1))));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(intent, "Share File"));
                        } catch (Exception ex) {
                        }

                    } else if (myList.get(position) == "Delete") {

                        File file = new File(cursor.getString(1));
                        // Nothing happens when the file is already gone.
                        if (file.exists()) {
                            file.delete();

                            try {
                                // Removes the MediaStore row whose DATA column equals the path, so
                                // media queries stop returning it.
                                getActivity().getContentResolver().delete(
                                        MediaStore.Audio.Media.getContentUriForPath(cursor.getString(1)), MediaStore.MediaColumns.DATA + "=?", new String[]{cursor.getString(1)});

                                mAdapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                            }
                        }
                    } else if (myList.get(position) == "Set as Rigntone") {
                        // The new media row is titled with the file name without its extension.
                        String newFileName =  Utils.getNameWithoutExtension(cursor.getString(1));

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, cursor.getString(1));
                        values.put(MediaStore.MediaColumns.TITLE,  newFileName);
                        // File.length() yields 0 when the file does not exist.
                        values.put(MediaStore.MediaColumns.SIZE, new File(cursor.getString(1)).length());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                        values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        try {
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(cursor.getString(1));
                            // Deletes the existing row for the path before the insert, so the path
                            // ends up with one row, the one flagged as ringtone.
                            getActivity().getContentResolver().delete(
                                    uri , MediaStore.MediaColumns.DATA + "=?", new String[]{cursor.getString(1)});

                             // insert returns the new row's URI, which becomes the default
                             // ringtone. setActualDefaultRingtoneUri needs permission to write
                             // system settings, and a failure there lands in the catch below.
                             uri = getActivity().getContentResolver().insert(uri, values);
                            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, uri);

                            Toast.makeText(getActivity(),"Changed default ringtone",Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception e)
                        {
                            Log.e("", "Error"+ e.getMessage());
                        }
                    }
                    // Closes the dialog after any option, including one that failed.
                    alert.cancel();
                }
            });

            alert.show();

            // Returning true consumes the long press.
            return true;
        }
    };
    ArrayList<String> myList;

    /**
     * ArrayAdapter for the option labels that reuses rows through ViewHolder tags.
     */
    class MyAdapter extends ArrayAdapter<String> {
        Context myContext;
        LayoutInflater inflater;
        List<String> newList;

        public MyAdapter(Context context, int textViewResourceId,
                         List<String> objects) {
            super(context, textViewResourceId, objects);

            myContext = context;
            // Stores a reference to the caller's list, not a copy, so getView reads the same list
            // the dialog handler matches against.
            newList = objects;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when no recycled view is offered. Otherwise its holder is
            // read back from the tag.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.dialog_optionitem,
                        null);
                holder.tvSname = (TextView) convertView.findViewById(R.id.tvtext_item);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            holder.tvSname.setText(newList.get(position));


            return convertView;
        }
    }

    /**
     * Caches the label's TextView for one dialog row.
     */
    private class ViewHolder {
        TextView tvSname;

    }
}

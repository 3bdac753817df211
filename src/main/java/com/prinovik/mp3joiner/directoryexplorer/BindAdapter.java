package com.prinovik.mp3joiner.directoryexplorer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.List;

public abstract class BindAdapter<T> extends BaseAdapter {
    private Context mContext;
    private List<T> mItems;

    BindAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        if (mItems != null)
            return mItems.size();
        return 0;
    }

    @Override
    public T getItem(int position) {
        if (mItems == null || position >= mItems.size())
            return null;

        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null)
            view = newView(mContext, position, parent);
        else
            view = convertView;
        T item = getItem(position);
        bindView(view, mContext, item);
        return view;
    }

    /**
     * Makes a new view for the item at the given position.
     *
     * @param context Interface to application's global information
     * @param i       The position of the item
     * @param parent  The parent to which the new view is attached to
     * @return the newly created view.
     */
    public abstract View newView(Context context, int i, ViewGroup parent);

    /**
     * Binds an existing view to the given item.
     *
     * @param view    Existing view, returned earlier by newView
     * @param context Interface to application's global information
     * @param item    The item to show in the view
     */
    public abstract void bindView(View view, Context context, T item);

    public List<T> getListItems() {
        return mItems;
    }

    public Context getContext() {
        return mContext;
    }

    public void changeList(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public boolean remove(T item) {
        if (mItems == null)
            return false;

        for (Iterator<T> it = mItems.iterator(); it.hasNext(); ) {
            if (it.next() == item) {
                it.remove();
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }
}

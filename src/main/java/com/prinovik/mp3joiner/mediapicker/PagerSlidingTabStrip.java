/*
 * Builds its tabs anew on each setViewPager call from the adapter's count and titles. Each tab
 * gets an equal share of the width. Selection follows the pager through a page change listener
 * plus one selectTab at setup, so it tracks both tab taps and swipes.
 */
package com.prinovik.mp3joiner.mediapicker;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovik.mp3joiner.R;

/**
 * A row of tabs, one per page title of a ViewPager's adapter. A tap tells the listener, then
 * shows that page; the tab of the page showing is selected.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    private OnTabClickListener mOnTabClickListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        mOnTabClickListener = onTabClickListener;
    }

    public void setViewPager(final ViewPager pager) {
        // Clears tabs left by an earlier call, so a second call rebuilds the row instead of adding
        // to it.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A per-tab copy of the index for the click listener to capture.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.tab_text));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Told before the page changes, so the listener can tell a reselect apart.
                    if (mOnTabClickListener != null) {
                        mOnTabClickListener.onTabClick(position);
                    }
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The listener fires only on changes, so the tab of the page already showing is selected
        // here.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Leaves exactly one tab selected, or none when the position has no tab.
            getChildAt(i).setSelected(i == position);
        }
    }
}

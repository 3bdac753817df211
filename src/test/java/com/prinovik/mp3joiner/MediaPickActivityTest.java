/*
 * Robolectric check of the picker opened for type 1 after TestMedia.setUp. It checks the two page
 * titles and that the tab strip mirrors them. It checks that tapping a tab moves the pager and the
 * selection. After recreate, it checks that a tab tap still clears the list page's search field.
 */
package com.prinovik.mp3joiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.prinovik.mp3joiner.mediapicker.PagerSlidingTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {

    @Test
    public void picker_opens_with_its_tabs() throws Exception {
        TestMedia.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MediaPickActivity> controller = Robolectric.buildActivity(MediaPickActivity.class,
                MediaPickActivity.getMediaPickIntent(app, 1, null, false, null)).setup();
        MediaPickActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Audio list", pager.getAdapter().getPageTitle(0));
        assertEquals("Find others", pager.getAdapter().getPageTitle(1));

        PagerSlidingTabStrip tabs = activity.findViewById(R.id.tabs);
        assertEquals("Find others", ((TextView) tabs.getChildAt(1)).getText().toString());
        // The first tab is selected without any tap, by the strip's selectTab at setup.
        assertTrue(tabs.getChildAt(0).isSelected());
        // performClick runs the tab's listener at once, so the pager and the selection have
        // already changed on the next lines.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        // After a rotation a page change still reaches the list page that shows: it clears its search.
        activity = controller.recreate().get();
        // The search field of the recreated activity; views of the old instance are no longer
        // shown.
        EditText search = activity.findViewById(R.id.ed_search);
        search.setText("x");
        ((PagerSlidingTabStrip) activity.findViewById(R.id.tabs)).getChildAt(0).performClick();
        // Empty text proves that the page change reached the recreated list page.
        assertEquals("", search.getText().toString());
    }
}

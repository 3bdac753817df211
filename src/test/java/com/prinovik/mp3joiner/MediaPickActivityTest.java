package com.prinovik.mp3joiner;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {

    @Test
    public void picker_opens_with_its_tabs() throws Exception {
        TestMedia.setUp();
        Application app = RuntimeEnvironment.getApplication();
        MediaPickActivity activity = Robolectric.buildActivity(MediaPickActivity.class,
                MediaPickActivity.getMediaPickIntent(app, 1, null, false, null)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Audio list", pager.getAdapter().getPageTitle(0));
        assertEquals("Find others", pager.getAdapter().getPageTitle(1));
    }
}

package com.prinovik.mp3joiner;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {

    @Test
    public void picker_opens_with_its_tabs() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaPickActivity activity = Robolectric.buildActivity(MediaPickActivity.class,
                MediaPickActivity.getMediaPickIntent(app, 1, null, false, null)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Audio list", pager.getAdapter().getPageTitle(0));
        assertEquals("Find others", pager.getAdapter().getPageTitle(1));
    }
}

/*
 * Tests the picker's pages other than the audio list. "Find others" hands a GET_CONTENT chooser to
 * another app and turns its answer into a file path, and the picker's own FileChooserActivity is
 * used when no app answers. A Record page appears only when some app answers the record or capture
 * intent. Each test registers the apps it needs in the package manager before open builds the
 * activity, because the pages are chosen when the activity is built. The pick comes back as this
 * activity's result or, when a target class is given, in an intent started for that class.
 */
package com.prinovik.mp3joiner.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinovik.mp3joiner.MediaPickActivity;
import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.TestMedia;
import com.prinovik.mp3joiner.afilechooser.FileChooserActivity;
import com.prinovik.mp3joiner.audiojoiner.AudioJoinerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OtherPickersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPickActivity activity;
    private File song;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        // Every test gets an empty Music/song.mp3; mkdirs returns true because setUp emptied
        // storage first.
        assertTrue(song.getParentFile().mkdirs() && song.createNewFile());
    }

    /**
     * Type 0 is video and type 1 is audio; target is the class that receives the pick, or null to
     * return the pick as a result.
     */
    private PagerAdapter open(int type, Class<?> target) {
        activity = Robolectric.buildActivity(MediaPickActivity.class,
                MediaPickActivity.getMediaPickIntent(app, type, target, false, null)).setup().get();
        return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    /** Taps a page's view and answers the activity it starts for a result with that data. */
    private Intent tapAndAnswer(int viewId, Uri data) {
        activity.findViewById(viewId).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With null data the started intent is returned unanswered, for tests that only inspect
        // it.
        if (data != null) {
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(data));
            // The idle lets work posted after the result, such as toasts, run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    private String result() {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getData().toString();
    }

    private static void answersIntent(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // A made-up component is registered as answering the action, so the picker finds an app
        // that can handle it.
        info.activityInfo.packageName = "recorder";
        info.activityInfo.name = "Recorder";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /** An app that answers the content intent for any type. */
    private void filePickerApp() throws Exception {
        ComponentName picker = new ComponentName("files", "Files");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    @Test
    public void find_others_returns_the_file_behind_the_picked_uri() throws Exception {
        filePickerApp();
        open(1, null);
        assertEquals("Tap here to pick audio from another app",
                ((TextView) activity.findViewById(R.id.browsing_hint)).getText().toString());
        // gone.mp3 does not exist, so this file Uri gives the "File not found" toast.
        Intent chooser = tapAndAnswer(R.id.select_file, Uri.fromFile(new File(song.getParent(), "gone.mp3")));
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("audio/*", getContent.getType());
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        // A web Uri has no local path and gives "Invalid path"; neither bad answer finishes the
        // picker.
        tapAndAnswer(R.id.select_file, Uri.parse("http://example.com/song.mp3"));
        assertEquals("Invalid path", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A media store content Uri resolves to its row's file path.
        tapAndAnswer(R.id.select_file, TestMedia.addRow(song, "Song", "Ann", 1000, 1));
        assertEquals(song.getPath(), result());
        // A file Uri is returned as its path.
        tapAndAnswer(R.id.select_file, Uri.fromFile(song));
        assertEquals(song.getPath(), result());
    }

    @Test
    public void without_an_app_the_own_file_chooser_picks() throws Exception {
        open(1, null);
        // With no app for GET_CONTENT and activity starts checked, the picker falls back to its
        // own file chooser.
        shadowOf(app).checkActivities(true);
        Intent chooser = tapAndAnswer(R.id.select_file, null);
        assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());

        FileChooserActivity files = Robolectric.buildActivity(FileChooserActivity.class, chooser).setup().get();
        ListView list = files.getListView();
        // The chooser opens at the storage root, whose only entry is the Music folder with a
        // trailing slash; clicking it enters the folder.
        assertEquals("Music/", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals("song.mp3", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertTrue(files.isFinishing());
        Intent picked = shadowOf(files).getResultIntent();
        // The chooser answers with a file Uri, which the picker then turns into a plain path.
        assertEquals(Uri.fromFile(song), picked.getData());

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertEquals(song.getPath(), result());
    }

    @Test
    public void record_is_a_page_only_with_a_recorder() throws Exception {
        // Without a recorder app there are only two pages.
        assertEquals(2, open(1, null).getCount());
        answersIntent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        PagerAdapter pages = open(1, null);
        assertEquals(3, pages.getCount());
        assertEquals("Record", pages.getPageTitle(2));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The idle after moving to page 2 lets that page's record view be created.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = tapAndAnswer(R.id.record, Uri.fromFile(song));
        // Recording goes through a chooser that wraps the record-sound intent; the answer becomes
        // the result path.
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(song.getPath(), result());
    }

    @Test
    public void a_video_picker_has_no_list_and_records_with_a_camera() throws Exception {
        filePickerApp();
        PagerAdapter pages = open(0, null);
        // The video picker has no list page, only Find others.
        assertEquals(1, pages.getCount());
        assertEquals("Find others", pages.getPageTitle(0));
        assertEquals("Tap here to pick video from another app",
                ((TextView) activity.findViewById(R.id.browsing_hint)).getText().toString());
        assertEquals("video/*", ((Intent) tapAndAnswer(R.id.select_file, null)
                .getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        answersIntent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A capture app alone does not add the Record page; the device must also report a camera.
        assertEquals(1, open(0, null).getCount());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertEquals("Record", open(0, null).getPageTitle(1));
    }

    @Test
    public void a_target_class_gets_the_pick_instead_of_a_result() throws Exception {
        TestMedia.addRow(song, "Song", "Ann", 1000, 1);
        open(1, AudioJoinerActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // With a target class the list still loads; the test waits for the single row.
        TestMedia.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent target = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioJoinerActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(song.getPath(), target.getData().toString());
        // The target class gets the path as data, with ARG_RETURN_DATA set to true, and the picker
        // stays open.
        assertTrue(target.getBooleanExtra(MediaPickActivity.ARG_RETURN_DATA, false));
        assertFalse(activity.isFinishing());
    }
}

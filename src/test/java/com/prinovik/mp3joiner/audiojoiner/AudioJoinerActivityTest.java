/*
 * Drives the joiner screen the way a user would. Each test makes real mp3 tones through TestMedia,
 * adds them by answering the picker intent that the Add button starts, and runs the main looper
 * until the list grows. Joining opens the export dialog, and pressing Done there yields the intent
 * for the processing screen; the tests check the order of inputs in that intent's ffmpeg command
 * list. The touch helpers feed made-up motion events into the list to drag and swipe rows.
 * TestMedia.setUp must run before the activity is built, because it empties storage, registers the
 * media store and grants storage access.
 */
package com.prinovik.mp3joiner.audiojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.prinovik.mp3joiner.MediaPickActivity;
import com.prinovik.mp3joiner.ProcessingActivity;
import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.TestMedia;
import com.prinovik.mp3joiner.fmpegmediaconverter.Command;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioJoinerActivityTest {
    private AudioJoinerActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The reset comes before buildActivity, so the activity's first lifecycle calls already
        // see empty storage, the media store provider and granted permissions.
        TestMedia.setUp();
        activity = Robolectric.buildActivity(AudioJoinerActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
    }

    /** Add as the user does: the picker is started, and its result is the file's path. */
    private void add(File file) throws Exception {
        // The count is taken before the click, so the wait below ends only once this file's row is
        // in; the row appears only after the looper runs what gets posted to it.
        final int rows = list.getAdapter().getCount();
        activity.findViewById(R.id.add).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        // Media type 1 asks for audio; the picker tests use 1 for audio and 0 for video.
        assertEquals(1, pick.getIntExtra(MediaPickActivity.ARG_MEDIA_TYPE, -1));
        // The picked file comes back as its plain path in the Uri data, the same form the picker
        // returns when a row is tapped.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(file.getPath())));
        TestMedia.waitFor(() -> list.getAdapter().getCount() > rows);
    }

    private String text(int row, int id) {
        // Binds a fresh view for the row from the adapter instead of reading a child of the list,
        // so a row can be read even when it is not laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void added_files_are_joined_in_list_order() throws Exception {
        File first = TestMedia.tone("first.mp3", 2);
        File second = TestMedia.tone("second.mp3", 1);
        add(first);
        assertEquals("first", text(0, R.id.tv_audio_title));
        // The 2-second tone shows as minutes and seconds, 00:02; this file has no media store row,
        // so its title is the file name without its extension.
        assertEquals("Time : 00:02", text(0, R.id.fileduration));
        assertTrue(text(0, R.id.filesize).matches("Size : [\\d.]+ kB"));
        // The second file gets a media store row before it is added, so its title comes from that
        // row ("Second song") and not from the file name.
        TestMedia.addRow(second, "Second song", "Ann", 1000, 1);
        add(second);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Second song", text(1, R.id.tv_audio_title));

        Intent processing = join();
        assertEquals(ProcessingActivity.class.getName(), processing.getComponent().getClassName());
        String out = processing.getStringExtra(ProcessingActivity.ARG_OUT_PATH);
        // The output is a timestamped name in the Music folder: eight date digits, an underscore,
        // then six time digits.
        assertTrue(out.matches(".*/Music/Joined_\\d{8}_\\d{6}\\.mp3"));
        // The expected length is the sum of the inputs, 2000 + 1000 = 3000 ms, with 100 ms of
        // slack because measured tone lengths can differ slightly.
        assertEquals(3000, processing.getLongExtra(ProcessingActivity.ARG_OUT_DURATION, 0), 100);
        Command command = processing.getParcelableExtra(ProcessingActivity.ARG_COMMAND);
        // Each input becomes an -i pair in list order, and the concat filter takes one audio
        // stream from each: n=2 inputs, v=0 video outputs, a=1 audio output.
        assertEquals(Arrays.asList("-y", "-i", first.getPath(), "-i", second.getPath(),
                "-filter_complex", "[0:a][1:a]concat=n=2:v=0:a=1", out), command.getCommandList());
    }

    /** Join, then Done in the export dialog: the intent that starts the processing screen. */
    private Intent join() {
        activity.findViewById(R.id.join).performClick();
        // The idle lets the dialog fragment's transaction run, so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment export = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Export Dialog");
        export.getDialog().findViewById(R.id.done_action).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Every event is followed by an idle, so callbacks the list posts, such as the long-press
        // check, run before the next event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A press at the start, held, then moved in steps to the end and let go. */
    private void gesture(float x, float y, float toX, float toY, long holdMillis) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // If the hold is longer than the long-press timeout, the gesture becomes a drag; a hold of
        // 0 makes it a plain swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        for (int step = 1; step <= 20; step++) {
            // Step k puts the pointer k/20 of the way to the end point; for example, moving from x
            // = 10 to 470 puts step 10 at 240.
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * step / 20, y + (toY - y) * step / 20);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        // Two seconds of looper time let any delayed work from the gesture finish before the list
        // is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void long_press_drags_a_row_and_a_swipe_removes_one() throws Exception {
        File[] files = {TestMedia.tone("a.mp3", 1), TestMedia.tone("b.mp3", 1), TestMedia.tone("c.mp3", 1)};
        for (File file : files) {
            add(file);
        }
        // The idle lets the list lay out its three children before their positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        View third = list.getChildAt(2);
        float x = list.getWidth() / 2f;
        // A long press on the third row followed by a drag to the top edge (y = 1) moves that row
        // into first place, so the order becomes c, a, b.
        gesture(x, (third.getTop() + third.getBottom()) / 2f, x, 1, ViewConfiguration.getLongPressTimeout() + 200);
        View second = list.getChildAt(1);
        float y = (second.getTop() + second.getBottom()) / 2f;
        // A swipe across the row now in second place, the a file, removes it and leaves c then b.
        gesture(10, y, list.getWidth() - 10, y, 0);

        Command command = join().getParcelableExtra(ProcessingActivity.ARG_COMMAND);
        // The sublist from 1 to 5 skips the leading "-y" and covers exactly the two -i pairs.
        assertEquals(Arrays.asList("-i", files[2].getPath(), "-i", files[1].getPath()),
                command.getCommandList().subList(1, 5));
    }

    @Test
    public void join_needs_two_files() throws Exception {
        add(TestMedia.tone("only.mp3", 1));
        // With a single file, Join only shows a toast and opens no export dialog.
        activity.findViewById(R.id.join).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Add at least two files to join", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("Export Dialog"));
    }
}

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
import android.view.View;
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
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioJoinerActivityTest {
    private AudioJoinerActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        activity = Robolectric.buildActivity(AudioJoinerActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
    }

    /** Add as the user does: the picker is started, and its result is the file's path. */
    private void add(File file) throws Exception {
        final int rows = list.getAdapter().getCount();
        activity.findViewById(R.id.add).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra(MediaPickActivity.ARG_MEDIA_TYPE, -1));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(file.getPath())));
        TestMedia.waitFor(() -> list.getAdapter().getCount() > rows);
    }

    private String text(int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void added_files_are_joined_in_list_order() throws Exception {
        File first = TestMedia.tone("first.mp3", 2);
        File second = TestMedia.tone("second.mp3", 1);
        add(first);
        assertEquals("first", text(0, R.id.tv_audio_title));
        assertEquals("Time : 00:02", text(0, R.id.fileduration));
        assertTrue(text(0, R.id.filesize).matches("Size : [\\d.]+ kB"));
        TestMedia.addRow(second, "Second song", "Ann", 1000, 1);
        add(second);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Second song", text(1, R.id.tv_audio_title));

        activity.findViewById(R.id.join).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment export = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Export Dialog");
        export.getDialog().findViewById(R.id.done_action).performClick();

        Intent processing = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessingActivity.class.getName(), processing.getComponent().getClassName());
        String out = processing.getStringExtra(ProcessingActivity.ARG_OUT_PATH);
        assertTrue(out.matches(".*/Music/Joined_\\d{8}_\\d{6}\\.mp3"));
        assertEquals(3000, processing.getLongExtra(ProcessingActivity.ARG_OUT_DURATION, 0), 100);
        Command command = processing.getParcelableExtra(ProcessingActivity.ARG_COMMAND);
        assertEquals(Arrays.asList("-y", "-i", first.getPath(), "-i", second.getPath(),
                "-filter_complex", "[0:a][1:a]concat=n=2:v=0:a=1", out), command.getCommandList());
    }

    @Test
    public void join_needs_two_files() throws Exception {
        add(TestMedia.tone("only.mp3", 1));
        activity.findViewById(R.id.join).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Add at least two files to join", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("Export Dialog"));
    }
}

/*
 * Tests the ffmpeg helpers directly. getFileInfo probes a file and later calls back with a
 * ClipItem or with onError; execCommand runs a built Command and reports the process exit value;
 * Utils.formatTime turns milliseconds into a clock string. Probe callbacks are collected in one
 * list, and the test runs the looper until the expected number of results has arrived.
 */
package com.prinovik.mp3joiner.fmpegmediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;

import com.prinovik.mp3joiner.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FMCUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void file_info_reads_audio_and_rejects_other_files() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> results = new ArrayList<>();
        FMCUtils.FileInfoListener listener = new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem clip) {
                results.add(clip);
            }

            @Override
            public void onError() {
                results.add("error");
            }
        };
        FMCUtils.getFileInfo(activity, TestMedia.tone("tone.mp3", 2).getPath(), listener);
        // getFileInfo reports asynchronously, so the test waits until exactly one callback has
        // arrived.
        TestMedia.waitFor(() -> results.size() == 1);
        ClipItem clip = (ClipItem) results.get(0);
        // A 2-second sine tone made by ffmpeg with its defaults probes as mp3, 44100 Hz and mono;
        // the duration gets 100 ms of slack.
        assertEquals(2000, clip.durationInMilli, 100);
        assertEquals("mp3", clip.audioCodec);
        assertEquals("44100", clip.audioFrequency);
        assertEquals("mono", clip.audioMode);
        assertNotNull(clip.audioBitrate);

        File text = new File(app.getFilesDir(), "notes.txt");
        FileWriter writer = new FileWriter(text);
        writer.write("not media");
        writer.close();
        // The same listener is used again: plain text is not media, so this probe must end in
        // onError, the second result.
        FMCUtils.getFileInfo(activity, text.getPath(), listener);
        TestMedia.waitFor(() -> results.size() == 2);
        assertEquals("error", results.get(1));
    }

    @Test
    public void exec_command_reports_the_exit_value() {
        final List<Integer> exits = new ArrayList<>();
        ShellUtils.ShellCallback callback = new ShellUtils.ShellCallback() {
            @Override
            public void onStartProcess(Process process) {
            }

            @Override
            public void shellOut(String line) {
            }

            @Override
            public void processComplete(int exitValue) {
                exits.add(exitValue);
            }
        };
        // Makes 0.1 s of sine, drops video and writes to the null format with "-" as output, which
        // exits with 0.
        FMCUtils.execCommand(app, new Command.Builder().addCommand("f", "lavfi").addCommand("i", "sine=duration=0.1")
                .addCommand("vn", null).addCommand("f", "null").addValue("-").build(), callback);
        // A missing input file makes ffmpeg exit with 1.
        FMCUtils.execCommand(app, new Command.Builder().addCommand("i", "/no/such.mp3").build(), callback);
        // The exits are read right after both calls with no waiting, so each call must deliver
        // processComplete before it returns.
        assertEquals(0, (int) exits.get(0));
        assertEquals(1, (int) exits.get(1));
    }

    @Test
    public void format_time_reads_a_duration_in_any_time_zone() {
        TimeZone zone = TimeZone.getDefault();
        // The time zone offset includes half an hour, so any use of the zone would shift the
        // result; 90500 ms is 1 min 30.5 s and must read 00:01:30.50.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("00:01:30.50", Utils.formatTime("HH:mm:ss.SS", 90500));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

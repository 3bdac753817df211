/*
 * Robolectric tests of ProcessingActivity and ConvertService that run the real ffmpeg binary on
 * tones written by TestMedia. start() opens the screen with the intent AudioJoinerActivity would
 * build, then creates the service from the intent the screen started. Tests poll with
 * TestMedia.waitFor while the job runs and check the screen's texts, the output file, the media
 * scanner and the notification title. tearDown stops any job still running before the screen is
 * destroyed, so no process outlives its test.
 */
package com.prinovik.mp3joiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prinovik.mp3joiner.audiojoiner.AudioJoinerActivity;
import com.prinovik.mp3joiner.fmpegmediaconverter.ClipItem;
import com.prinovik.mp3joiner.fmpegmediaconverter.Command;
import com.prinovik.mp3joiner.fmpegmediaconverter.ConvertService;
import com.prinovik.mp3joiner.fmpegmediaconverter.FmpegMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ProcessingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ProcessingActivity> screen;
    private ServiceController<ConvertService> service;
    /**
     * The output file; the cancel and failure tests check that it is gone afterwards.
     */
    private String out;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        out = new File(Environment.getExternalStorageDirectory(), "out/joined.mp3").getPath();
    }

    @After
    public void tearDown() {
        if (ConvertService.isRunning()) {
            // The stop intent goes in as start id 2, after the job's own command with id 1.
            service.withIntent(ConvertService.getStopIntent(app)).startCommand(0, 2);
        }
        if (screen != null) {
            screen.destroy();
        }
    }

    private Intent startIntent(Command command, long duration) {
        return ProcessingActivity.getStartIntent(app, AudioJoinerActivity.class, command, out, duration,
                "Joining", R.drawable.audio_icon, null);
    }

    /** Opens the screen; plays the system's part by creating the service with the intent it started. */
    private ProcessingActivity start(Command command, long duration) {
        Intent intent = startIntent(command, duration);
        screen = Robolectric.buildActivity(ProcessingActivity.class, intent).setup();
        Intent started = shadowOf(screen.get()).getNextStartedService();
        // The service must get every extra key the screen was given, so nothing the job needs is
        // lost on the way.
        assertEquals(intent.getExtras().keySet(), started.getExtras().keySet());
        service = Robolectric.buildService(ConvertService.class, started).create().startCommand(0, 1);
        return screen.get();
    }

    private Command concat(File... inputs) {
        Command.Builder builder = new Command.Builder().addOption("y");
        for (File input : inputs) {
            builder.addCommand("i", input.getPath());
        }
        // Like the joiner's command, but without the [i:a] labels and without metadata.
        return builder.addCommand("filter_complex", "concat=n=" + inputs.length + ":v=0:a=1").addValue(out).build();
    }

    /** A job that runs until it is stopped: a minute of tone at real-time speed. */
    private Command endless() {
        // -re paces reading at the source's own rate, which makes the job run in real time; lavfi
        // builds the tone from a filter, so no input file is needed.
        return new Command.Builder().addOption("re").addCommand("f", "lavfi")
                .addCommand("i", "sine=duration=60").addValue(out).build();
    }

    private Notification notification() {
        // Only the first posted notification is read, so the final title checked must show in that
        // one.
        return shadowOf((NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    private String notificationTitle() {
        // Inflates the notification's RemoteViews into a throwaway parent to read the title as
        // shown.
        View content = notification().contentView.apply(app, new FrameLayout(app));
        return ((TextView) content.findViewById(R.id.title)).getText().toString();
    }

    private static String text(ProcessingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void joins_files_with_progress_and_notifies_success() throws Exception {
        // Tones of 1 s and 2 s, so the total passed in is 3000 ms.
        ProcessingActivity activity = start(concat(TestMedia.tone("a.mp3", 1), TestMedia.tone("b.mp3", 2)), 3000);
        TestMedia.waitFor(activity::isFinishing);
        assertTrue(text(activity, R.id.tv_convert_current).matches("\\d+%"));
        // The elapsed part may be any hh:mm:ss.SS; the total is the 3000 ms passed in, shown as
        // 00:00:03.00.
        assertTrue(text(activity, R.id.time_converted).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d / 00:00:03.00"));
        ClipItem joined = new ClipItem(out);
        FmpegMgr.getInstance(app).getInfo(joined);
        // Probes the joined file itself: within 100 ms of 1 s + 2 s.
        assertEquals(3000, joined.durationInMilli, 100);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out));
        assertEquals("Process completed", notificationTitle());
        // The notification's tap opens the output in an audio player.
        Intent play = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertTrue(play.getData().getPath().endsWith("/out/joined.mp3"));
    }

    @Test
    public void rejected_command_fails_and_deletes_the_output() throws Exception {
        // An output made beforehand shows that a failed job removes it; both mkdirs and
        // createNewFile must succeed.
        assertTrue(new File(out).getParentFile().mkdirs() && new File(out).createNewFile());
        // A missing input makes ffmpeg reject the job.
        ProcessingActivity activity = start(concat(new File("/no/such.mp3")), 1000);
        View cancel = activity.findViewById(R.id.btn_cancel);
        // A failed job hides Cancel but leaves the screen open, while a successful one finishes
        // it.
        TestMedia.waitFor(() -> cancel.getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
        assertFalse(new File(out).exists());
        assertEquals("Process failed", notificationTitle());
    }

    @Test
    public void a_program_that_can_not_start_fails_the_job() throws Exception {
        Path program = new File(app.getFilesDir(), "ffmpeg").toPath();
        // A dangling link fails the canExecute check, and the copy then can't write through it. A
        // directory passes canExecute but can't be run, so the process start fails instead. Both
        // must end as a failed job.
        Files.createSymbolicLink(program, Paths.get("/no/such/ffmpeg"));
        failsToStart();
        // The first screen is destroyed so the second attempt opens a fresh one.
        screen.destroy();
        Files.delete(program);
        Files.createDirectory(program);
        failsToStart();
    }

    private void failsToStart() throws Exception {
        View cancel = start(endless(), 60000).findViewById(R.id.btn_cancel);
        TestMedia.waitFor(() -> cancel.getVisibility() == View.GONE);
        assertFalse(ConvertService.isRunning());
        assertEquals("Process failed", notificationTitle());
    }

    @Test
    public void cancel_destroys_the_process_and_deletes_the_output() throws Exception {
        ProcessingActivity activity = start(endless(), 60000);
        // Waits until ffmpeg has created the output, so the process is surely running when Cancel
        // is pressed.
        TestMedia.waitFor(() -> new File(out).exists());
        activity.findViewById(R.id.btn_cancel).performClick();
        // Cancel only starts a service intent; it is delivered here as start id 2.
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        TestMedia.waitFor(activity::isFinishing);
        // No child process of the test may still be alive, which shows that ffmpeg was destroyed.
        TestMedia.waitFor(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
        assertFalse(ConvertService.isRunning());
        assertFalse(new File(out).exists());
        assertEquals("Process cancelled", notificationTitle());
    }

    @Test
    public void a_second_screen_only_reattaches_while_a_job_runs() {
        start(endless(), 60000);
        // A second screen with another command while the first job runs.
        ActivityController<ProcessingActivity> second = Robolectric.buildActivity(ProcessingActivity.class,
                startIntent(endless(), 1)).setup();
        assertEquals("Only one file processing allowed at same time", ShadowToast.getTextOfLatestToast());
        // The second screen starts no service, so the running job is left alone.
        assertEquals(null, shadowOf(second.get()).getNextStartedService());
        // Cancel is enabled, so the second screen is attached to the running job.
        assertTrue(second.get().findViewById(R.id.btn_cancel).isEnabled());
        second.destroy();

        ShadowToast.reset();
        // Reopening from the notification, with only the flag, attaches without any toast.
        Intent fromNotification = new Intent(app, ProcessingActivity.class).putExtra("fromNotification", true);
        Robolectric.buildActivity(ProcessingActivity.class, fromNotification).setup().destroy();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void a_screen_without_command_closes() {
        // No extras, and the screen is the task root: it closes with no toast.
        ActivityController<ProcessingActivity> root = Robolectric.buildActivity(ProcessingActivity.class).setup();
        assertTrue(root.get().isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());

        ActivityController<ProcessingActivity> other = Robolectric.buildActivity(ProcessingActivity.class);
        // Not the task root: it closes and shows "Invalid data".
        shadowOf(other.get()).setIsTaskRoot(false);
        other.setup();
        assertTrue(other.get().isFinishing());
        assertEquals("Invalid data", ShadowToast.getTextOfLatestToast());
    }
}

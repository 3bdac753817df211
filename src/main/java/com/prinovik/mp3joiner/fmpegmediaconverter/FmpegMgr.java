/*
 * Holds one executable path. getInstance makes sure the bundled binary is on disk and executable.
 * runFmpegCommand starts it with a Command's argument list and feeds its merged output line by
 * line to a ShellCallback. getInfo uses that to run ffmpeg with only an input and parses the
 * report into a ClipItem. getInstance returns a new instance on each call and is synchronized, so
 * two callers can't copy the asset at the same time.
 */
package com.prinovik.mp3joiner.fmpegmediaconverter;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the ffmpeg program. The app ships it as the asset "ffmpeg"; getInstance copies it into the
 * app's files folder the first time and makes it executable.
 */
public class FmpegMgr {
    private static final String FMPEG_ASSET = "ffmpeg";
    /**
     * Group 1 is the whole hh:mm:ss[.ff] text, groups 2 to 4 are hours, minutes and seconds;
     * "Duration: 00:01:30.50" gives 0, 1 and 30.50.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: ((\\d+):(\\d+):(\\d+(?:\\.\\d+)?))");
    /**
     * Groups are the codec, the sample rate, the channel layout and an optional bitrate, which
     * stays null when the line has none.
     */
    private static final Pattern AUDIO = Pattern.compile("Audio: (\\w+)[^,]*, (\\d+) Hz, ([^,]+)(?:, [^,]+)?(?:, (\\d+) kb/s)?");
    private static final Pattern VIDEO = Pattern.compile("Video: (\\w+).*?, (\\d+x\\d+)(?:.*?, (\\d+) kb/s)?(?:.*?, ([\\d.]+) fps)?");
    private static final Pattern ROTATE = Pattern.compile("rotate\\s*: (-?\\d+)");

    private final String mFmpegPath;

    private FmpegMgr(String fmpegPath) {
        mFmpegPath = fmpegPath;
    }

    public static synchronized FmpegMgr getInstance(Context context) throws IOException {
        File fmpeg = new File(context.getFilesDir(), FMPEG_ASSET);
        // canExecute decides whether to copy: a missing file, or one an earlier run left without
        // the execute bit, is copied again in full.
        if (!fmpeg.canExecute()) {
            InputStream in = context.getAssets().open(FMPEG_ASSET);
            OutputStream out = new FileOutputStream(fmpeg);
            try {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            // Without the execute bit the copy can't be started, so this fails here rather than at
            // the first run.
            if (!fmpeg.setExecutable(true)) {
                throw new IOException("ffmpeg can't be made executable");
            }
        }
        return new FmpegMgr(fmpeg.getAbsolutePath());
    }

    /**
     * Runs ffmpeg with the command's arguments and waits for it. The callback, if any, gets the
     * process, each line of its output (progress lines end in \r, others in \n) and its exit value.
     */
    public void runFmpegCommand(Command command, ShellUtils.ShellCallback callback) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>();
        args.add(mFmpegPath);
        args.addAll(command.getCommandList());
        // stderr is merged into stdout, so the one reader below sees ffmpeg's report and progress
        // lines.
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        // Nothing is ever written to ffmpeg, so its input is closed at once.
        process.getOutputStream().close();
        if (callback != null) {
            callback.onStartProcess(process);
        }
        Reader reader = new InputStreamReader(process.getInputStream());
        StringBuilder line = new StringBuilder();
        int c;
        do {
            c = reader.read();
            // Both \r and \n end a line and empty lines are dropped, so "\r\n" gives one line. At
            // end of stream (-1) any unfinished text is still sent.
            if (c != -1 && c != '\r' && c != '\n') {
                line.append((char) c);
            } else if (line.length() > 0) {
                if (callback != null) {
                    callback.shellOut(line.toString());
                }
                line.setLength(0);
            }
        } while (c != -1);
        // Reached only after the output has hit end of stream, so every line is delivered before
        // processComplete.
        int exitValue = process.waitFor();
        if (callback != null) {
            callback.processComplete(exitValue);
        }
    }

    /**
     * Fills the clip's fields from ffmpeg's report on its file.
     *
     * @throws IOException when ffmpeg finds no media with a duration in it
     */
    public void getInfo(final ClipItem clip) throws IOException, InterruptedException {
        final List<String> lines = new ArrayList<>();
        // Runs with an input and no output; the exit value is not checked, and only the report
        // lines are used.
        runFmpegCommand(new Command.Builder().addCommand("i", clip.path).build(), new ShellUtils.ShellCallback() {
            @Override
            public void onStartProcess(Process process) {
            }

            @Override
            public void shellOut(String line) {
                lines.add(line);
            }

            @Override
            public void processComplete(int exitValue) {
            }
        });
        for (String line : lines) {
            Matcher m;
            // Duration, audio and video each keep their first match only, through the null checks,
            // and the else-if chain lets one line fill one group. Rotate has no such check, so its
            // last match wins.
            if (clip.duration == null && (m = DURATION.matcher(line)).find()) {
                clip.duration = m.group(1);
                // For 00:01:30.50: (0*3600 + 1*60 + 30.5) * 1000 = 90500 ms.
                clip.durationInMilli = Math.round((Integer.parseInt(m.group(2)) * 3600
                        + Integer.parseInt(m.group(3)) * 60 + Double.parseDouble(m.group(4))) * 1000);
            } else if (clip.audioCodec == null && (m = AUDIO.matcher(line)).find()) {
                clip.audioCodec = m.group(1);
                clip.audioFrequency = m.group(2);
                clip.audioMode = m.group(3);
                clip.audioBitrate = m.group(4);
            } else if (clip.videoCodec == null && (m = VIDEO.matcher(line)).find()) {
                clip.videoCodec = m.group(1);
                clip.frameSize = m.group(2);
                clip.videoBitrate = m.group(3);
                clip.frameRate = m.group(4);
            } else if ((m = ROTATE.matcher(line)).find()) {
                clip.rotate = m.group(1);
            }
        }
        // A report with no Duration line counts as unreadable; the fields already filled stay set
        // on the clip.
        if (clip.duration == null) {
            throw new IOException("no media found in " + clip.path);
        }
    }
}

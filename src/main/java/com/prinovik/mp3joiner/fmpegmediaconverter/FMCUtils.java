/*
 * Offers two entry points to FmpegMgr. One runs a Command directly on the calling thread. The
 * other reads a file's properties on a worker thread while a blocking progress dialog is shown,
 * and returns the result through FileInfoListener on the main thread.
 */
package com.prinovik.mp3joiner.fmpegmediaconverter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class FMCUtils {
    public interface FileInfoListener {
        void onFinished(ClipItem clip);
        void onError();
    }
    /**
     * Runs synchronously after raising the calling thread's priority to foreground. If the manager
     * cannot be obtained or the command throws, a non-null callback gets processComplete(1), the
     * same as a non-zero exit.
     */
    public static void execCommand(Context context, @NonNull Command cmd, @Nullable ShellUtils.ShellCallback callback) {
        if (context == null) throw new IllegalArgumentException("context should not be null");
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            FmpegMgr.getInstance(context).runFmpegCommand(cmd,callback);
        } catch (Exception e) {
            if(callback != null)
                callback.processComplete(1);
        }
    }

    /**
     * The dialog cannot be cancelled and is shown only while the activity is not finishing.
     * getInfo fills the ClipItem in place, and the listener receives that same object. The dialog
     * is dismissed on both the success and the error path.
     */
    public static void getFileInfo(final Activity activity, final String filepath, final FileInfoListener fileInfoListener) {
        if (activity == null) throw new IllegalArgumentException("activity should not be null");

        final Handler handler = new Handler(Looper.getMainLooper());
        final ClipItem clip = new ClipItem(filepath);
        final ProgressDialog pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Getting file info…");
        pDialog.setCancelable(false);
        pDialog.setTitle(null);
        if (!activity.isFinishing() && !pDialog.isShowing())
            pDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FmpegMgr.getInstance(activity).getInfo(clip);
                    // Posted through the main-looper Handler so the listener runs on the UI thread
                    // rather than on the worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fileInfoListener != null) fileInfoListener.onFinished(clip);
                        }
                    });
                    pDialog.dismiss();
                } catch (Exception e) {
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fileInfoListener != null) fileInfoListener.onError();
                            }
                        });
                    } finally {
                        pDialog.dismiss();
                    }
                }
            }
        }).start();
    }
}

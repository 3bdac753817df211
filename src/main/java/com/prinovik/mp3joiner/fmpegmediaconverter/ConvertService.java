/*
 * Runs one media command at a time on a background thread inside a started service. Its console
 * output becomes a percentage shown in a foreground notification and pushed to registered
 * callbacks. A start intent carries the command, output path and expected duration. handleCommand
 * stores these, and startConvert launches mConvertRunnable, then blocks on mLockObj until the
 * shell callback reports that the process started or the runnable reports a failure. Output lines
 * flow through shellOut into sendProgress, and the run ends in opFinished, or in cancel for a stop
 * intent. The static flag sProcessFinished and the static listener list are shared by every
 * instance and caller.
 */
package com.prinovik.mp3joiner.fmpegmediaconverter;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.prinovik.mp3joiner.ProcessingActivity;
import com.prinovik.mp3joiner.R;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service to convert a video on a separate thread
 */
public class ConvertService extends Service {
  private static final String CONVERT_ACTION = "com.clogica.fmpegmediaconverter" + ".START";
  private static final int NOTIFICATION_ID = 1;
  private static final String STOP_ACTION = "com.clogica.fmpegmediaconverter" + ".STOP";
  /**
   * CopyOnWriteArrayList lets callbacks be added or removed while the progress and result loops
   * iterate, without a ConcurrentModificationException.
   */
  private static List<Callback> sListeners = new CopyOnWriteArrayList<>();
  private static Intent sStartIntent;
  /**
   * Starts true so the first start intent is accepted. It is false only between startConvert and
   * opFinished or cancel, and isRunning reports its inverse.
   */
  private static boolean sProcessFinished = true;
  private final IBinder mBinder = new LocalBinder();
  /**
   * Handshake lock: startConvert waits on it, and the convert thread notifies it once the process
   * starts or setup fails.
   */
  private final Object mLockObj = new Object();
  /**
   * Runs on mConvertThread and creates the FmpegMgr lazily before running mCommand, which reports
   * back through mShellCallback. If the manager cannot be created or the command throws, the
   * runnable wakes the waiting starter and reports the job as failed.
   */
  Runnable mConvertRunnable = new Runnable() {
    @Override
    public void run() {
      if (mFmpegMgr == null) {
        try {
          mFmpegMgr = FmpegMgr.getInstance(ConvertService.this);
        } catch (IOException e) {
          try {
            synchronized (mLockObj) {
              mLockObj.notifyAll();
              opFinished(true);
              return;
            }
          } catch (IllegalMonitorStateException e1) {
          }
        }
      }

      try {
        mFmpegMgr.runFmpegCommand(mCommand, mShellCallback);
      } catch (Exception e) {
        synchronized (mLockObj) {
          mLockObj.notifyAll();
          opFinished(true);
        }
      }
    }
  };
  private NotificationCompat.Builder mNotifBuilder;
  private RemoteViews mNotifRemView;
  private NotificationManager mNotificationManager;
  private int mNotifIconId;
  private Thread mConvertThread;
  private boolean mCancelled;
  private String mOutPath;
  private FmpegMgr mFmpegMgr;
  private long mOutDuration;
  private Process mProcess;
  private Command mCommand;
  private Class<?> mParentClass;
  private String mProcessTitle;
  private boolean mInForeground;
  /**
   * Keeps the started process for cancel and opFinished, passes every output line to progress
   * parsing, and treats exit code 0 as success and any other code as failure.
   */
  private ShellUtils.ShellCallback mShellCallback = new ShellUtils.ShellCallback() {
    @Override
    public void onStartProcess(Process process) {
      mProcess = process;
      //Signal any object waiting for this...Otherwise, it will never resume..
      try {
        synchronized (mLockObj) {
          mLockObj.notifyAll();
        }
      } catch (IllegalMonitorStateException e) {
      }
    }

    @Override
    public void shellOut(String msg) {
      Logger.i("Shell::", msg);
      sendProgress(msg);
    }

    @Override
    public void processComplete(int exitValue) {
      opFinished(exitValue != 0);
    }
  };

  public static boolean isRunning() {
    return !sProcessFinished;
  }

  public static Intent getStartIntent(Context context, Bundle bundle) {
    Intent intent = new Intent(context, ConvertService.class);
    intent.setAction(CONVERT_ACTION);
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    return intent;
  }

  public static Intent getStopIntent(Context context) {
    Intent intent = new Intent(context, ConvertService.class);
    intent.setAction(STOP_ACTION);
    return intent;
  }

  public static Intent getIntent() {
    return sStartIntent;
  }

  /**
   * Ignores objects that do not implement Callback and objects already in the list, compared by
   * identity.
   */
  public static void register(Object callback) {
    if (callback instanceof Callback) {
      if (!isRegistered(callback)) {
        sListeners.add((Callback) callback);
      }
    }
  }

  /**
   * Removes by identity. The iterator works on a snapshot of the list, so calling remove on the
   * list inside the loop is allowed.
   */
  public static void unRegister(Object callback) {
    Iterator<Callback> iterator = sListeners.iterator();
    while (iterator.hasNext()) {
      Callback next = iterator.next();
      if (next == callback) {
        sListeners.remove(next);
      }
    }
  }

  public static boolean isRegistered(Object callback) {
    for (Callback cb : sListeners) {
      if (cb == callback) {
        return true;
      }
    }
    return false;
  }

  /**
   * Does nothing when cancel already ran, since cancel reports its own result. On error the
   * process is destroyed before waiting on it, and the output file is deleted. Every listener then
   * gets onFailed(FAIL) or onSuccess with the output path.
   */
  private void opFinished(boolean isError) {
    if (!mCancelled) {
      if (isError && mProcess != null) {
        mProcess.destroy();
      }
      if (mProcess != null)
        try {
          mProcess.waitFor();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      sProcessFinished = true;
      if (isError) {
        showNotification(Status.FAIL, -1);
        Utils.deleteFile(mOutPath);
      } else showNotification(Status.SUCCESS, -1);
      Utils.notifySystem(this, mOutPath);
      for (Callback listener : sListeners) {
        if (listener != null) {
          if (isError) listener.onFailed(Status.FAIL);
          else listener.onSuccess(mOutPath);
        }
      }
    }
  }

  /**
   * Because the lock is held while the thread starts, the thread's notifyAll cannot run before
   * wait has released the lock, so the signal cannot be missed. Since onStartCommand runs on the
   * main thread, that thread blocks here until the process starts or fails.
   */
  private void startConvert() {
    //Wait until the convert thread signals that the process has started (or failed to start)
    synchronized (mLockObj) {
      checkExistingOutDir();
      sProcessFinished = false;
      mCancelled = false;
      mConvertThread = new Thread(mConvertRunnable);
      mConvertThread.start();
      try {
        mLockObj.wait();
      } catch (InterruptedException ignore) {
      }
    }
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  @SuppressLint("WrongConstant")
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Fetched once and reused by every later notification update.
    if (mNotificationManager == null)
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (intent != null) {
      handleCommand(intent);
    }
    // The service is not recreated after the system kills it unless start intents are still
    // pending.
    return START_NOT_STICKY;
  }

  private void handleCommand(Intent intent) {
    String action = intent.getAction();
    if (CONVERT_ACTION.equals(action)) {
      // A start request that arrives while a job runs is silently ignored, and a missing command
      // throws. ARG_OUT_DURATION defaults to 1 ms, so any decoded time then exceeds 100% and is
      // clamped.
      if (sProcessFinished) {
        mCommand = intent.getParcelableExtra("ARG_COMMAND");
        if (mCommand == null)
          throw new IllegalArgumentException("command should not be null");
        mOutPath = intent.getStringExtra("ARG_OUT_PATH");
        mOutDuration = intent.getLongExtra("ARG_OUT_DURATION", 1L);
        mParentClass = (Class<?>) intent.getSerializableExtra("ARG_PARENT_CLASS");
        mProcessTitle = intent.getStringExtra("ARG_PROCESS_TITLE");
        mNotifIconId = intent.getIntExtra("ARG_NOTIF_ICON_ID", 0);
        if (TextUtils.isEmpty(mProcessTitle)) mProcessTitle = "Processing…";
        // Kept statically so a screen opened later can read the running job's extras through
        // getIntent.
        sStartIntent = intent;
        for (Callback cb : sListeners) {
          if (cb != null) {
            cb.onProcessStart(mProcessTitle);
          }
        }
        startConvert();
      }
    } else if (STOP_ACTION.equals(action)) {
      cancel();
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // Clears notifications only when idle, so a progress notification outlives removal of the
    // task.
    if (sProcessFinished && mNotificationManager != null) {
      mNotificationManager.cancelAll();
    }
  }

  private void sendProgress(String msg) {
    synchronized (ConvertService.this) {
      if (msg != null) {
        msg = msg.toLowerCase().trim();
        Log.d("Enter....","onProgressChanged..111");
        // Only these status lines carry time=. Lowercasing first lets the prefixes and the
        // lookbehind match whatever the case. For example, "frame= 50 ... time=00:01:30.50
        // bitrate=..." yields "00:01:30.50".
        if (msg.startsWith("frame=") || msg.startsWith("size=")) {
          Log.d("Enter....","onProgressChanged..222");
          Pattern pattern = Pattern.compile("(?<=time=)[ ]*[\\d:.]*");
          Matcher m = pattern.matcher(msg);
          if (m.find()) {
            String time = m.group().trim();
            double currentMilli = getTimeInMillFromPattern(time);
            // A negative value means the time could not be parsed, so the line is skipped.
            if (currentMilli < 0) {
              return;
            }
            // mOutDuration is in milliseconds: 90500 of 181000 gives 50. Readings past the end are
            // clamped to 100 and show the total duration instead.
            double progress = (currentMilli / mOutDuration) * 100;
            if (progress > 100) {
              progress = 100;
              time = Utils.formatTime("HH:mm:ss.SS", mOutDuration);
            }

            if (progress < 0) {
              return;
            }
            Status status = Status.PROCESSING;
            showNotification(status, (int) progress);

            for (Callback cb: sListeners) {
              if (cb != null) {
                cb.onProgressChanged(time, (int) progress, mOutDuration);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Needs at least hours:minutes:seconds. For "00:01:30.50" it computes 0*3600 + 1*60 + 30.5 =
   * 90.5 s and returns 90500. Fewer parts, or a non-numeric part, returns -1.
   */
  private double getTimeInMillFromPattern(String time) {
    String[] timeStrArr = (time != null ? time : "").split(":");
    if (timeStrArr.length < 3) {
      return -1;
    }
    double currentMilli;

    try {
      currentMilli = Double.parseDouble(timeStrArr[0]) * 60 * 60 + Double.parseDouble(timeStrArr[1]) * 60 +
          Double.parseDouble(timeStrArr[2]);
    } catch (NumberFormatException e) {
      return -1;
    }
    return currentMilli * 1000;
  }

  /**
   * The run is marked cancelled first, so opFinished reports nothing if it is reached afterwards.
   * Cleanup happens only while a job is active, but listeners receive onFailed(CANCEL) even when
   * nothing was running.
   */
  private void cancel() {
    mCancelled = true;
    if (!sProcessFinished) {
      if (mConvertThread != null && mConvertThread.isAlive()) {
        mConvertThread.interrupt();
      }
      if (mProcess != null) mProcess.destroy();
      mConvertThread = null;
      mProcess = null;
      Utils.deleteFile(mOutPath);
      Utils.notifySystem(this, mOutPath);
      showNotification(Status.CANCEL, -1);
      sProcessFinished = true;
    }
    for (Callback cb: sListeners) {
      if (cb != null) {
        cb.onFailed(Status.CANCEL);
      }
    }
  }

  /**
   * Creates the parent directory of mOutPath when it is missing; for example, "/sdcard/out/a.mp3"
   * checks "/sdcard/out". mOutPath must be non-null here.
   */
  private void checkExistingOutDir() {
    String path = mOutPath;
    int index = path.lastIndexOf("/");
    if (index != -1) {
      path = path.substring(0, index);
    }

    if (!TextUtils.isEmpty(path)) {
      if (!new File(path).exists())
        Logger.i("Create dir::", new File(path).mkdirs() + "");
    }
  }

  /**
   * Any end status drops foreground mode and switches to the end notification. A progress update
   * is applied only while the job is still marked running, so a late output line cannot bring the
   * progress notification back.
   */
  private void showNotification(Status convertStatus, int progress) {
    synchronized (ConvertService.this) {
      if (mNotifRemView == null) {
        mNotifRemView = new RemoteViews(getPackageName(), R.layout.notification_progress);
      }
      if (convertStatus != Status.PROCESSING) {
        stopForeground(true);
        mInForeground = false;
        showEndNotification(convertStatus);
      } else if (!sProcessFinished) {
        showProgressNotification(progress);
      }
    }
  }

  /**
   * Tapping after success opens the play intent for the output file. Tapping after failure or
   * cancel opens mParentClass with its parent stack. Errors while building or posting the
   * notification are swallowed.
   */
  public void showEndNotification(Status convertStatus) {
    try {
      mNotifBuilder= new NotificationCompat.Builder(this)
          .setContent(mNotifRemView)
          .setSmallIcon(mNotifIconId);
      Intent failIntent = new Intent(this, mParentClass);
      TaskStackBuilder failTaskStackBuilder = TaskStackBuilder.create(this);
      failTaskStackBuilder.addParentStack(mParentClass);
      failTaskStackBuilder.addNextIntent(failIntent);
      PendingIntent failPendingIntent = failTaskStackBuilder.getPendingIntent(0, PendingIntent
          .FLAG_UPDATE_CURRENT);
       PendingIntent successPendingIntent = PendingIntent.getActivity(this, 0, Utils
          .getPlayIntent(this,mOutPath), PendingIntent
          .FLAG_ONE_SHOT);
      mNotifRemView.setViewVisibility(R.id.progress_content, View.INVISIBLE);
      mNotifRemView.setViewVisibility(R.id.finishing_content, View.VISIBLE);
      switch (convertStatus) {
        case SUCCESS:
          mNotifBuilder.setTicker("Completed");
          mNotifRemView.setTextViewText(R.id.title, "Process completed");
          mNotifRemView.setTextViewText(R.id.summary, "Click to play file");
          mNotifBuilder.setContentIntent(successPendingIntent);
          break;
        case FAIL:
          mNotifBuilder.setTicker("Failed");
          mNotifRemView.setTextViewText(R.id.title, "Process failed");
          mNotifRemView.setTextViewText(R.id.summary, "Click here");
          mNotifBuilder.setContentIntent(failPendingIntent);
          break;
        case CANCEL:
          mNotifBuilder.setTicker("Canceled");
          mNotifRemView.setTextViewText(R.id.title, "Process cancelled");
          mNotifRemView.setTextViewText(R.id.summary, "Click here");
          mNotifBuilder.setContentIntent(failPendingIntent);
          break;
      }
      mNotifBuilder.setAutoCancel(true);
      mNotificationManager.notify(NOTIFICATION_ID, mNotifBuilder.build());
    } catch (Throwable error) {
    }
  }

  /**
   * The notification and its tap target, ProcessingActivity with the fromNotification flag, are
   * built only on the first update of a foreground period. Later calls just refresh the percentage
   * and the bar and re-post through startForeground with the same id.
   */
  public void showProgressNotification(int progress) {
    if (!mInForeground) {
      mNotifBuilder= new NotificationCompat.Builder(this)
          .setContent(mNotifRemView)
          .setSmallIcon(mNotifIconId);
      Intent intent = new Intent(this, ProcessingActivity.class);
      intent.putExtra("fromNotification", true);
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addParentStack(ProcessingActivity.class);
      stackBuilder.addNextIntent(intent);
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent
              .FLAG_UPDATE_CURRENT);
      mNotifRemView.setViewVisibility(R.id.progress_content, View.VISIBLE);
      mNotifRemView.setViewVisibility(R.id.finishing_content, View.INVISIBLE);
      mNotifBuilder.setContentIntent(resultPendingIntent);
      mNotifBuilder.setTicker(mProcessTitle);
    }
    mNotifRemView.setTextViewText(R.id.tv_convert_current, progress + "%");
    mNotifRemView.setProgressBar(R.id.progress_bar, 100, progress, false);
    mNotifRemView.setTextViewText(R.id.tv_convert_total, 100 + "%");
    mNotifRemView.setTextViewText(R.id.process_title, mProcessTitle);
    mInForeground = true;
    startForeground(NOTIFICATION_ID, mNotifBuilder.build());
  }

  public enum Status {
    SUCCESS,
    FAIL,
    CANCEL,
    PROCESSING
  }

  /**
   * Hands bound clients the service object itself, which works only inside the same process.
   */
  public class LocalBinder extends Binder {
    public ConvertService getServiceInstance() {
      return ConvertService.this;
    }
  }

  /**
   * Callbacks are invoked without any thread switch here, so implementations run on whichever
   * thread raised the event, not necessarily the main thread.
   */
  public interface Callback {
    void onProcessStart(String title);

    void onSuccess(String outPath);

    void onFailed(Status statusId);

    void onProgressChanged(String currentProgress, int percentage, long duration);
  }
}

/*
 * Shows the progress of a conversion run by ConvertService and lets the user cancel it. The
 * activity is started with a Command extra. On creation it either starts the service with its own
 * extras or, if a run is already going, just registers as its callback, so only one job runs at a
 * time. Service callbacks are moved onto the UI thread to update the bar, the percentage and the
 * timecode, or to close the screen. The screen stays on while the activity is resumed. On finish,
 * a parent activity read from the service's intent is reopened when this screen is the last one in
 * its task.
 */
package com.prinovik.mp3joiner;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar;
import com.prinovik.mp3joiner.fmpegmediaconverter.Command;
import com.prinovik.mp3joiner.fmpegmediaconverter.ConvertService;
import com.prinovik.mp3joiner.fmpegmediaconverter.Utils;

import java.util.Locale;

public class ProcessingActivity extends AppCompatActivity implements View.OnClickListener, ConvertService.Callback {

    public static final String ARG_NATIVE_ID = "ARG_NATIVE_ID";
    public static final String ARG_OUT_DURATION = "ARG_OUT_DURATION";
    public static final String ARG_OUT_PATH = "ARG_OUT_PATH";
    public static final String ARG_PARENT_CLASS = "ARG_PARENT_CLASS";
    public static final String ARG_COMMAND = "ARG_COMMAND";
    public static final String ARG_PROCESS_TITLE = "ARG_PROCESS_TITLE";
    public static final String ARG_NOTIF_ICON_ID = "ARG_NOTIF_ICON_ID";

    private RoundedHorizontalProgressBar mProgressBar;
    private TextView mPercentConverted;
    private TextView mConvertedTime;
    private RelativeLayout mBtnCancel;
    private boolean mServiceBound = false;
    private boolean mKeepScreenOn;
    private String mOutPath;


    /**
     * Packs everything the service needs into extras. handleIntent later forwards the whole extras
     * bundle to ConvertService.getStartIntent, so every key here travels on to the service.
     */
    public static Intent getStartIntent(@NonNull Context context,
                                        @NonNull Class<?> parentCls,
                                        @NonNull Command command,
                                        @NonNull String targetOutPath,
                                        long outDuration,
                                        String processTitle,
                                        int notifIconId,
                                        String nativeId) {
        Intent intent = new Intent(context, ProcessingActivity.class);
        intent.putExtra(ARG_COMMAND, command);
        intent.putExtra(ARG_OUT_PATH, targetOutPath);
        intent.putExtra(ARG_OUT_DURATION, outDuration);
        intent.putExtra(ARG_PARENT_CLASS, parentCls);
        intent.putExtra(ARG_PROCESS_TITLE, processTitle);
        intent.putExtra(ARG_NOTIF_ICON_ID, notifIconId);
        intent.putExtra(ARG_NATIVE_ID, nativeId);
        return intent;
    }

    /**
     * A shorter form that passes 0 for the notification icon and null for the native id.
     */
    public static Intent getStartIntent(Context context,
                                        Class<?> parentCls,
                                        Command command,
                                        String targetOutPath,
                                        long outDuration,
                                        String processTitle) {
        return getStartIntent(context, parentCls, command, targetOutPath, outDuration, processTitle, 0, null);
    }


    /**
     * Resets the display to 0% and "-- / --". The cancel button is shown but stays disabled until
     * bindService registers with the service.
     */
    @SuppressLint("WrongConstant")
    private void initViews() {

        mBtnCancel.setVisibility(View.VISIBLE);
        mBtnCancel.setEnabled(false);
        mProgressBar.setProgress(0);
        mPercentConverted.setText(String.format(Locale.ENGLISH, "%d%%", 0));
        mConvertedTime.setText(String.format(Locale.ENGLISH, "%s / %s", "--", "--"));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @SuppressLint("WrongConstant")
    private void opFinished(final ConvertService.Status opStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (opStatus == ConvertService.Status.FAIL) {

                    Log.d("Enter...opFinished..", "Enter...opFinished..");

                    mBtnCancel.setVisibility(View.GONE);

                } else if (opStatus == ConvertService.Status.SUCCESS) {

                    mBtnCancel.setVisibility(View.GONE);
                    finish();
                } else if (opStatus == ConvertService.Status.CANCEL) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.processingactivity);
        mProgressBar = (RoundedHorizontalProgressBar) findViewById(R.id.progress_bar);
        mPercentConverted = (TextView) findViewById(R.id.tv_convert_current);
        mConvertedTime = (TextView) findViewById(R.id.time_converted);

        mBtnCancel = (RelativeLayout) findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);

        handleIntent(getIntent());

    }

    @SuppressLint("WrongConstant")
    private void handleIntent(Intent intent) {
        initViews();

        // A null intent is replaced by an empty one, so the extra lookups below return their
        // defaults instead of throwing.
        if (intent == null) {
            intent = new Intent();
        }
        // While a job is running, no new one is started and this screen only re-attaches to the
        // current job. The toast is skipped when the intent carries "fromNotification" as true.
        if (ConvertService.isRunning()) {
            bindService();

            boolean startAct = intent.getBooleanExtra("fromNotification", false);
            if (!startAct) {
                Toast toast = Toast
                        .makeText(getApplicationContext(), "Only one file processing allowed at same time", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }


            return;
        } else {
            setIntent(intent);
            Command command = intent.getParcelableExtra(ARG_COMMAND);
            if (command != null) {
                startService();
                return;
            }
            // With no Command the screen closes. The "Invalid data" toast is left out when this
            // activity is the task root.
            if (!isTaskRoot()) {
                Toast.makeText(getApplicationContext(), "Invalid data", Toast.LENGTH_LONG).show();
            }
            finish();
        }

    }

    @Override
    protected void onResume() {
        acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        release();
        super.onPause();

    }

    /**
     * mKeepScreenOn stops the window flag from being added or cleared twice. It ties
     * keep-screen-on to the resume/pause window only.
     */
    private void acquire() {
        if (!mKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mKeepScreenOn = true;
        }
    }

    private void release() {
        if (mKeepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mKeepScreenOn = false;
        }
    }

    /**
     * A negative percent leaves the bar and the percentage text unchanged, and a null timecode
     * leaves the time text unchanged. For example, 40 moves the bar to 40 and shows "40%". The
     * time reads as the current timecode over outDuration, formatted with HH:mm:ss.SS.
     */
    private void showProcessInfo(final String timeConverted, final int percentConverted, final long outDuration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (percentConverted >= 0) {
                    mProgressBar.setProgress(percentConverted);
                    mPercentConverted.setText(String.format(Locale.ENGLISH, "%d%%", percentConverted));

                }

                if (timeConverted != null)
                    mConvertedTime.setText(String.format(Locale.ENGLISH, "%s / %s", timeConverted, Utils.formatTime("HH:mm:ss.SS", outDuration)));


            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen through the overridden finish and sends no stop request. Only the
        // cancel button stops the job.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            // The button is disabled at once, so repeated taps cannot send more stop intents.
            mBtnCancel.setEnabled(false);
            startService(ConvertService.getStopIntent(this));
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void finish() {
        // The parent class comes from the service's intent, not from this activity's. If the
        // service has no intent, no parent is reopened. CLEAR_TOP brings back an existing parent
        // instead of stacking a new one, and a missing activity is silently ignored.
        Intent intent = ConvertService.getIntent();
        Class mainCls = null;
        if (intent != null)
            mainCls = (Class) intent.getSerializableExtra(ARG_PARENT_CLASS);
        if (isTaskRoot() && mainCls != null) {
            try {
                Intent mainActIntent = new Intent(this, mainCls);
                mainActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActIntent);
            } catch (ActivityNotFoundException ignore) {
            }
        }
        super.finish();
    }

    private void startService() {
        startService(ConvertService.getStartIntent(this, getIntent().getExtras()));
        bindService();
    }

    /**
     * Registers this activity as the service's callback. No Android service binding happens. The
     * cancel button is enabled only from here.
     */
    private void bindService() {
        ConvertService.register(this);
        mBtnCancel.setEnabled(true);
    }

    private void unBindService() {
        ConvertService.unRegister(this);
        mBtnCancel.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters on destroy, so the service stops calling into a dead activity.
        unBindService();
    }

    @Override
    public void onProgressChanged(String currentTimecode, int percentProgress, long progressDuration) {
        showProcessInfo(currentTimecode, percentProgress, progressDuration);
    }

    @Override
    public void onSuccess(String outputPath) {

        // The output path is kept before the screen closes through opFinished.
        mOutPath = outputPath;

        opFinished(ConvertService.Status.SUCCESS);

    }

    @Override
    public void onFailed(ConvertService.Status reason) {

        // The service's status is passed through unchanged, so a CANCEL reason closes the screen
        // while FAIL leaves it open.
        opFinished(reason);

    }

    @Override
    public void onProcessStart(String title) {

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Only replaces the stored intent. handleIntent is not run again, but a later permission
        // result will handle this new intent.
        setIntent(newIntent);
    }

    @SuppressLint("WrongConstant")
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports a connection.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. On a grant the current intent is handled again from
        // the start, and any refusal closes the screen.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            handleIntent(getIntent());
        } else {
            finish();
        }
    }
}

/*
 * Hosts the screen for picking a media file, made of tabbed pages, and hands the chosen path back
 * to the caller or on to a target activity. The pager is built only after read-storage permission
 * is held. When the permission is missing, initPager returns early and is called again from
 * onRequestPermissionsResult once the user answers. Every page is a MediaFragment that reports
 * picks through onMediaClicked, and it is told about page changes and tab reselection through the
 * pager and tab listeners. mPagerInitiated records that the pages were built, so onStart only
 * re-checks permission after that point.
 */
package com.prinovik.mp3joiner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinovik.mp3joiner.mediapicker.AudioFragment;
import com.prinovik.mp3joiner.mediapicker.BrowseFragment;
import com.prinovik.mp3joiner.mediapicker.DataLoader;
import com.prinovik.mp3joiner.mediapicker.MediaFragment;
import com.prinovik.mp3joiner.mediapicker.PagerSlidingTabStrip;
import com.prinovik.mp3joiner.mediapicker.PermissionUtils;
import com.prinovik.mp3joiner.mediapicker.RecordFragment;
import com.prinovik.mp3joiner.mediapicker.SofInputUtil;

import java.util.ArrayList;
import java.util.List;

public class MediaPickActivity extends AppCompatActivity implements MediaFragment.OnMediaClickListener {

    /**
     * Intent extra keys shared with callers and with the target activity. ARG_RETURN_DATA is
     * written only on the intent sent to the target class.
     */
    public static final String ARG_MEDIA_TYPE = "ARG_MEDIA_TYPE";
    public static final String ARG_BANNER_ID = "ARG_BANNER_ID";
    public static final String ARG_MULTI_SELECT = "ARG_MULTI_SELECT";
    public static final String ARG_TARGET_CLASS = "ARG_TARGET_CLASS";
    public static final String ARG_RETURN_DATA = "ARG_RETURN_DATA";

    private static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Request code used to match the answer in onRequestPermissionsResult. Any other code is
     * passed to super.
     */
    private static final int STORAGE_REQUEST = 1;
    private static final String[] PERMISSIONS_STORAGE = new String[]{
            READ_STORAGE_PERMISSION};

    /**
     * Set at the end of a successful initPager. Until then onStart does not re-check permission,
     * because initPager's own request is still pending.
     */
    private boolean mPagerInitiated = false;

    /**
     * Builds the launch intent. The Class is stored as a Serializable extra and read back in
     * onMediaClicked. A null targetCls means the picked path is returned through setResult
     * instead. bannerId is only stored.
     */
    public static Intent getMediaPickIntent(Context context,
                                            int requiredType,
                                            Class<?> targetCls,
                                            boolean multiSelect,
                                            String bannerId) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        Intent intent = new Intent(context, MediaPickActivity.class);
        intent.putExtra(ARG_MEDIA_TYPE, requiredType);
        intent.putExtra(ARG_TARGET_CLASS, targetCls);
        intent.putExtra(ARG_BANNER_ID, bannerId);
        intent.putExtra(ARG_MULTI_SELECT, multiSelect);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mediapickeractivity);

        setCustomActionBar();

        // Sets the default result, so leaving by Back or by finish with no pick reports
        // RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED, null);

        initPager(true);

    }

    private void setCustomActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText("MP3 Joiner");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mPagerInitiated) {
            checkAndGrantStoragePermission(true);
        }
    }

    /**
     * Returns at once, without building anything, when permission is not yet held. The rebuild
     * then comes from onRequestPermissionsResult. showRationale false skips the explanation dialog
     * and requests directly, which is how the "try again" button calls it. A missing or unknown
     * media type reaches the default branch and throws.
     */
    private void initPager(boolean showRationale) {
        if (!checkAndGrantStoragePermission(showRationale))
            return;

        final int mediaType = getIntent().getIntExtra(ARG_MEDIA_TYPE, -1);

        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The multi-select flag from the launch intent is copied into the arguments of the list
        // page only. BrowseFragment and RecordFragment get just the media type.
        Bundle args = new Bundle();
        args.putBoolean(ARG_MULTI_SELECT, getIntent().getBooleanExtra(ARG_MULTI_SELECT, false));
        switch (mediaType) {
            case DataLoader.TYPE_VIDEO:
                break;
            case DataLoader.TYPE_AUDIO:
                MediaFragment af = new AudioFragment();
                af.setArguments(args);
                adapter.addFrag(af, "Audio list");
                break;
            default:
                throw new IllegalArgumentException(mediaType + " is unknown data type");
        }

        // Tab order follows insertion order. For audio, for example, it is 0 "Audio list", 1 "Find
        // others" and 2 "Record" when a recorder exists. For video it is 0 "Find others" and 1
        // "Record".
        adapter.addFrag(BrowseFragment.newInstance(mediaType), "Find others");

        if (mediaType == DataLoader.TYPE_VIDEO && hasCamera()) {
            adapter.addFrag(RecordFragment.newInstance(DataLoader.TYPE_VIDEO), "Record");
        } else if (mediaType == DataLoader.TYPE_AUDIO && hasAudioRecorder()) {
            adapter.addFrag(RecordFragment.newInstance(DataLoader.TYPE_AUDIO), "Record");
        }

        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On every page switch the soft keyboard is hidden, and each page, not just the
                // selected one, gets onPageChanged. Every page added must therefore be a
                // MediaFragment, or the cast throws ClassCastException.
                SofInputUtil.hideInputMethod(MediaPickActivity.this);

                for (Object f : adapter.getList()) {
                    ((MediaFragment) f).onPageChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabs.setOnTabClickListener(new PagerSlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // Only a tap on the tab that is already showing counts as a reselect. A tap on
                // another tab is left to the pager's normal page change.
                if (pager.getCurrentItem() == position) {
                    ((MediaFragment)adapter.getItem(position)).onReselectTab();
                }
            }
        });
        mPagerInitiated = true;
    }

    /**
     * Offers the record page for video only when an app can handle the capture intent and the
     * device reports a camera. Both checks must pass.
     */
    private boolean hasCamera() {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        return (videoIntent.resolveActivity(getPackageManager()) != null) &&
               getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Unlike hasCamera, this checks only that some activity answers the record-sound action. No
     * hardware feature is checked.
     */
    private boolean hasAudioRecorder() {
        Intent audioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        return audioIntent.resolveActivity(getPackageManager()) != null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onMediaClicked(String path) {
        SofInputUtil.hideInputMethod(this);

        if (path == null)
            path = "";

        Class targetCls = (Class) getIntent().getSerializableExtra(ARG_TARGET_CLASS);
        if (targetCls != null) {
            Intent intent = new Intent(this, targetCls);
            intent.setData(Uri.parse(path));
            intent.putExtra(ARG_RETURN_DATA, true);
            startActivity(intent);
        } else {
            if (!TextUtils.isEmpty(path)) {
                setResult(RESULT_OK, new Intent().setData(Uri.parse(path)));
            }
            finish();
        }
    }

    @Override
    public void finish() {
        SofInputUtil.hideInputMethod(this);
        super.finish();
    }

    /**
     * Returns true only when the permission is already held. Every other path starts an
     * asynchronous request, either directly or from the dialog's grant button, and returns false
     * so the caller waits for onRequestPermissionsResult. The rationale dialog's cancel button has
     * no listener, so it only closes the dialog.
     */
    boolean checkAndGrantStoragePermission(boolean showRationale) {
        if (PermissionUtils.hasSelfPermissions(this, PERMISSIONS_STORAGE)) {
            return true;
        }

        if (!showRationale) {
            requestStoragePermission();
            return false;
        }

        if (PermissionUtils.shouldShowRequestPermissionRationale(this, PERMISSIONS_STORAGE)) {
            // The message names audio or video from the same media-type extra that initPager uses.
            // Any value other than TYPE_AUDIO reads as video.
            boolean audioType = DataLoader.TYPE_AUDIO == getIntent().getIntExtra(ARG_MEDIA_TYPE, -1);
            showAlertDialog(getString(R.string.mpick_permission_storage_rationale,
                    getString(audioType ? R.string.mpick_your_audio : R.string.mpick_your_video)),
                    R.string.mpick_grant, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                        }
                    }, R.string.mpick_cancel, null);

        } else {
            requestStoragePermission();
        }
        return false;
    }

    private void requestStoragePermission() {
        PermissionUtils.requestPermissions(this, PERMISSIONS_STORAGE, STORAGE_REQUEST);
    }

    @SuppressLint("ResourceType")
    private void showAlertDialog(String message, @StringRes int positiveStringId, DialogInterface.OnClickListener positiveListener,
                                 @StringRes int negativeStringId, DialogInterface.OnClickListener negativeListener) {
        // Nothing is shown while the activity is finishing, or when there is no message.
        if (isFinishing() || message == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth)
                .setMessage(message);
        // A string id of 0 or less leaves that button out, so callers can ask for a one-button
        // dialog.
        if (positiveStringId > 0)
            builder.setPositiveButton(positiveStringId, positiveListener);
        if (negativeStringId > 0)
            builder.setNegativeButton(negativeStringId, negativeListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case STORAGE_REQUEST:
                // On a grant the pager is built with rationale allowed. On a refusal the user can
                // retry, which requests again with no rationale dialog, or cancel, which closes
                // the picker.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    initPager(true);
                } else {
                    showAlertDialog("Storage Permission was not granted.",
                            R.string.mpick_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    initPager(false);
                                }
                            }, R.string.mpick_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Share sends plain text built from two Helper strings. The two store entries open a view
        // intent on a Helper string parsed as a Uri and show a toast if no app can open it. Every
        // item still goes on to super.
        if (id==R.id.shareapp){
            String shareBody=Helper.share_string+Helper.package_name;
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(sharingIntent);

        }
        else  if (id==R.id.moreapp){
            Uri uri = Uri.parse(Helper.account_string);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }
        else  if (id==R.id.rateus){
            Uri uri = Uri.parse(Helper.package_name);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps pages and titles in two parallel lists filled together by addFrag, so index i of each
     * list describes the same tab.
     */
    private class ViewPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
        private final List<T> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public T getItem(int position) {
            // Positions past the end give null rather than throwing. The tab reselect listener
            // casts this result straight to MediaFragment.
            if (position >= mFragmentList.size())
                return null;
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore the pager hands back the fragment it kept, so the list points at it.
            T fragment = (T) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        void addFrag(T fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged runs, so all pages are recreated.
            return PagerAdapter.POSITION_NONE;
        }

        private List<T> getList() {
            return mFragmentList;
        }
    }
}

/*
 * Tests the audio list in the media picker. Rows put into the media store are shown, searched,
 * sorted, tapped, played and managed from a long-press menu, and the storage permission flow
 * decides whether the pager is built at all. open() builds MediaPickActivity for audio and, when
 * the list is in the layout, waits until the loading view is hidden. titles() reads only the row
 * views currently attached to the list, after an idle. Most tests first call addRows, which
 * creates 2048-byte files and rows with chosen dates, so the default newest-first order is known.
 */
package com.prinovik.mp3joiner.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinovik.mp3joiner.Helper;
import com.prinovik.mp3joiner.MediaPickActivity;
import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.TestMedia;
import com.prinovik.mp3joiner.musicplayerdialog.MusicPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
    /**
     * The tests deny or grant this permission to drive the picker's permission handling.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPickActivity activity;
    private RecyclerView list;
    /**
     * Kept so that later checks can compare the paths returned, played or deleted for these two
     * rows.
     */
    private File charlie, bravo;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
    }

    private static File file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        // Each file is 2048 bytes long, which the list shows as "Size : 2.0 kB" (2048 / 1024 =
        // 2.0).
        data.setLength(2048);
        data.close();
        return file;
    }

    /** Newest first: Charlie, bravo (no title), Alpha; Zero has no duration. */
    private void addRows() throws Exception {
        charlie = file("charlie.mp3");
        bravo = file("bravo.mp3");
        TestMedia.addRow(charlie, "Charlie", "Ann", 65000, 300);
        TestMedia.addRow(bravo, "", "<unknown>", 1000, 200);
        TestMedia.addRow(file("alpha.mp3"), "Alpha", "Bob", 2000, 100);
        TestMedia.addRow(file("zero.mp3"), "Zero", "Bob", 0, 400);
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MediaPickActivity.class,
                MediaPickActivity.getMediaPickIntent(app, 1, null, false, null)).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        // Without permission there is no list in the layout, so the wait for loading is skipped.
        if (list != null) {
            loaded();
        }
    }

    private void loaded() throws Exception {
        // The list counts as loaded once the loading view is no longer visible.
        TestMedia.waitFor(() -> activity.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
    }

    private List<String> titles() {
        // The idle first lays out pending adapter changes. Only attached children are read, so the
        // tests expect three rows to fit on the screen.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.tv_audio_title));
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ListView longPressOptions(int row) {
        list.getChildAt(row).performLongClick();
        // The long-press menu is a list inside the latest alert dialog; the tests use position 0
        // to share, 1 to delete and 2 to set the ringtone.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mylistview);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        // Idling before the call lets the toolbar menu be inflated, and idling after it lets the
        // action's effects run.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void list_shows_rows_with_a_duration() throws Exception {
        addRows();
        open();
        // Zero is left out because its duration is 0.
        assertEquals(Arrays.asList("Charlie", "bravo", "Alpha"), titles());
        // 65000 ms shows as 01:05.
        assertEquals("Time : 01:05", text(list.getChildAt(0), R.id.fileduration));
        assertEquals("Size : 2.0 kB", text(list.getChildAt(0), R.id.filesize));
        assertFalse(activity.findViewById(R.id.no_data).isShown());
    }

    @Test
    public void empty_store_shows_no_data() throws Exception {
        open();
        assertTrue(activity.findViewById(R.id.no_data).isShown());
    }

    @Test
    public void search_filters_by_title_and_refresh_reloads() throws Exception {
        addRows();
        open();
        EditText search = activity.findViewById(R.id.ed_search);
        // Of the shown titles, only Charlie contains "ar".
        search.setText("ar");
        loaded();
        assertEquals(Arrays.asList("Charlie"), titles());
        // "%" must match nothing, so it is taken as a literal character and not as a wildcard.
        search.setText("%");
        loaded();
        assertEquals(Arrays.asList(), titles());
        search.setText("");
        loaded();
        // Clearing the search brings back all three rows that have a duration.
        assertEquals(3, titles().size());

        // Without permission a change in the store does not reload; a pull to refresh does.
        shadowOf(app).denyPermissions(STORAGE);
        // Delta has date 500, the newest, so once it is loaded it lands in first place.
        TestMedia.addRow(file("delta.mp3"), "Delta", "Bob", 1000, 500);
        // The sleep gives any store change notice time to arrive before the check that the count
        // is still 3.
        Thread.sleep(300);
        titles();
        assertEquals(3, list.getAdapter().getItemCount());
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly, which has the same effect as a pull to refresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh_layout))).onRefresh();
        TestMedia.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Delta", titles().get(0));
    }

    @Test
    public void sort_by_title_reorders_the_list_ignoring_case() throws Exception {
        addRows();
        // A lower-case title shows that the sort ignores case. bravo's stored title is empty, and
        // an empty string sorts before any other, so the expected visible order is bravo (shown by
        // its file name), Alpha, beta.
        TestMedia.addRow(file("beta.mp3"), "beta", "Bob", 1000, 50);
        open();
        menu(R.id.mpick_action_sort);
        android.support.v7.app.AlertDialog sort = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = sort.getListView();
        // The sort dialog has two options: index 0 is newest first and index 1 is by title.
        assertEquals("Newest first", options.getAdapter().getItem(0));
        assertEquals("By title", options.getAdapter().getItem(1));
        shadowOf(options).performItemClick(1);
        loaded();
        // Three rows fit on the screen: upper case first would put beta after Charlie, out of sight.
        assertEquals(Arrays.asList("bravo", "Alpha", "beta"), titles());
    }

    @Test
    public void tapping_a_row_returns_its_path_on_every_tap() throws Exception {
        addRows();
        open();
        for (File tapped : new File[]{charlie, bravo}) {
            // Both rows are tapped one after the other, so the result must be set on every tap,
            // not only the first.
            list.getChildAt(tapped == charlie ? 0 : 1).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The result data is the file's plain path, not a content Uri.
            assertEquals(tapped.getPath(), shadowOf(activity).getResultIntent().getData().toString());
        }
    }

    private View play(int row) {
        list.getChildAt(row).findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The player is a dialog fragment tagged "MusicPlayer"; its view holds the controls
        // checked below.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("MusicPlayer")).getView();
    }

    private static int icon(View player) {
        // Compares the resource id that the play or pause drawable was built from.
        return shadowOf(((ImageView) player.findViewById(R.id.play_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void play_shows_the_player_or_says_why_not() throws Exception {
        addRows();
        // Real tones replace the 2048-byte charlie and bravo files so they can be played; alpha
        // keeps its 2048-byte content.
        TestMedia.tone("charlie.mp3", 1);
        TestMedia.tone("bravo.mp3", 1);
        // Date 500 makes Tone the newest row, so it is at position 0.
        TestMedia.addRow(TestMedia.tone("tone.mp3", 3), "Tone", "Cy", 3000, 500);
        open();
        View player = play(0);
        // Playback starts at once, so the button shows the pause icon.
        assertEquals(R.drawable.mp_ic_pause, icon(player));
        // The seek bar's maximum is the track length in ms, 3000 within 150.
        assertEquals(3000, ((SeekBar) player.findViewById(R.id.seek_bar)).getMax(), 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1.5 s of looper time, the progress reads 00:01.
        assertEquals("00:01", text(player, R.id.time_progress));
        player.findViewById(R.id.play).performClick();
        // A second tap pauses playback and switches the icon to play.
        assertEquals(R.drawable.mp_ic_play, icon(player));

        for (int row = 1; row < 3; row++) {
            player = play(row);
            // Row 1 is Charlie, with title Charlie and artist Ann; row 2 is bravo, whose empty
            // title and "<unknown>" artist both show as blank text.
            assertEquals(row == 1 ? "Charlie" : "", text(player, R.id.title));
            assertEquals(row == 1 ? "Ann" : "", text(player, R.id.artist));
        }

        // A file with a row that can't be played, and a file with no row
        for (String name : new String[]{"alpha.mp3", "missing.mp3"}) {
            // The reset makes sure the dialog read below is the one this play call opened. alpha
            // has a row but holds no playable audio, and missing.mp3 has neither a file nor a row;
            // both must end in a message that points to an external player.
            ShadowAlertDialog.reset();
            MusicPlayer.play(activity, new File(Environment.getExternalStorageDirectory(), name).getPath());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("external player"));
        }

        // A content Uri is not accepted as a path and gives the "Invalid uri" toast.
        MusicPlayer.play(activity, "content://media/external/audio/media/1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid uri", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void long_press_shares_deletes_and_sets_ringtone() throws Exception {
        addRows();
        // This file name has no extension, for the ringtone naming check at the end.
        File memo = file("memo");
        // Date 150 puts memo between bravo (200) and Alpha (100).
        TestMedia.addRow(memo, "", "Ann", 1000, 150);
        open();
        shadowOf(longPressOptions(0)).performItemClick(0);
        // Sharing starts a chooser; the inner intent is ACTION_SEND with the file Uri as its
        // stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(charlie), share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(longPressOptions(0)).performItemClick(1);
        // Delete removes the file right away; the row leaves the list only once the store reloads.
        assertFalse(charlie.exists());
        TestMedia.waitFor(() -> !titles().contains("Charlie"));
        // With Charlie gone, memo moves up into the three visible rows.
        assertEquals(Arrays.asList("bravo", "memo", "Alpha"), titles());

        // A file name with no extension names the ringtone whole
        shadowOf(longPressOptions(1)).performItemClick(2);
        // The ringtone setting holds a media store Uri. Its row must point at memo, be flagged as
        // a ringtone and be titled with the whole name.
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(memo.getPath(), row.getString(0));
        assertEquals(1, row.getInt(1));
        assertEquals("memo", row.getString(2));
        row.close();
    }

    @Test
    public void rationale_comes_before_the_request_and_a_grant_builds_the_pager() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        // Because the rationale flag is set, the picker must explain first and request the
        // permission only after the positive button.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        open();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager gets no adapter until permission is granted.
        assertNull(pager.getAdapter());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().contains("your audio files"));
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORAGE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(STORAGE);
        // A grant on request code 1 builds the pager with two pages.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void a_refusal_offers_try_again_and_cancel() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        open();
        // The request is kept so its identity can be compared: Try again must issue a new request.
        Object request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // After a second refusal, the negative button finishes the picker.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menu_shares_the_app_and_opens_the_store() throws Exception {
        open();
        menu(R.id.shareapp);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is Helper.share_string followed directly by the package name.
        assertEquals(Helper.share_string + Helper.package_name, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.rateus);
        // Rate us opens the package name as a Uri, and More apps opens the account string as a
        // Uri.
        assertEquals(Uri.parse(Helper.package_name), shadowOf(activity).getNextStartedActivity().getData());
        menu(R.id.moreapp);
        assertEquals(Uri.parse(Helper.account_string), shadowOf(activity).getNextStartedActivity().getData());

        // checkActivities(true) makes a start fail when no activity matches, so Rate us falls back
        // to its toast, leading space included.
        shadowOf(app).checkActivities(true);
        menu(R.id.rateus);
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }
}

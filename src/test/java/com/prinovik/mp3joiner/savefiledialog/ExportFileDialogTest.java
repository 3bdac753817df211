/*
 * Drives ExportFileDialog under Robolectric against real folders under the external storage root.
 * setUp creates Music/Joined.mp3 and opens the dialog on Music, with a callback that records each
 * OutFile in saved. Each test clicks the dialog's views and checks the texts shown, the latest
 * toast and what saved holds. Every show or click is followed by idling the main looper, so that
 * fragment transactions and click handlers have run before the assertions read the views.
 */
package com.prinovik.mp3joiner.savefiledialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinovik.mp3joiner.R;
import com.prinovik.mp3joiner.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportFileDialogTest {
    /**
     * Filled only by the export callback in open(); an empty list means the dialog never reported
     * a file.
     */
    private final List<OutFile> saved = new ArrayList<>();
    private Activity activity;
    private File root;
    private View dialog;

    @Before
    public void setUp() throws Exception {
        TestMedia.setUp();
        root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, "Music/Joined.mp3").getParentFile().mkdirs());
        // With Joined.mp3 already present, the first test expects the dialog to propose Joined1 as
        // the file name.
        assertTrue(new File(root, "Music/Joined.mp3").createNewFile());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = open(new File(root, "Music"));
    }

    private View open(File folder) {
        ExportFileDialog.show(activity.getFragmentManager(), folder.getPath(), "Joined", "mp3", 0,
                new ExportFileDialog.ExportCallBack() {
                    @Override
                    public void onFileInfoSet(OutFile outFile) {
                        saved.add(outFile);
                    }
                });
        // shown() idles the looper first, so the fragment committed by show() can be found by its
        // tag.
        return shown("Export Dialog").getView();
    }

    private DialogFragment shown(String tag) {
        // Fragment transactions run on the main looper, so without idling findFragmentByTag would
        // not see a fragment just shown, or would still see one just dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void done_hands_a_valid_name_and_the_metadata_to_the_caller() {
        assertEquals("Joined1", text(dialog, R.id.file_name));
        assertEquals(".mp3", text(dialog, R.id.format));
        // The folder is shown relative to the storage root, with a slash at each end.
        assertEquals("/Music/", text(dialog, R.id.directory));
        assertEquals(View.GONE, dialog.findViewById(R.id.meta_info).getVisibility());
        click(dialog, R.id.more_options);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.meta_info).getVisibility());

        ((EditText) dialog.findViewById(R.id.file_name)).setText("a:b");
        click(dialog, R.id.done_action);
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.isEmpty());

        ((EditText) dialog.findViewById(R.id.file_name)).setText("Mix");
        ((EditText) dialog.findViewById(R.id.ed_title)).setText("Title");
        ((EditText) dialog.findViewById(R.id.ed_artist)).setText("Artist");
        click(dialog, R.id.done_action);
        OutFile out = saved.get(0);
        assertEquals(new File(root, "Music/Mix.mp3").getPath(), out.path);
        assertEquals("Title", out.title);
        assertEquals("Artist", out.artist);
        // An album field left untouched comes back as an empty string, not null.
        assertEquals("", out.album);
        // A successful done dismisses the dialog, so its tag no longer resolves.
        assertNull(shown("Export Dialog"));
    }

    @Test
    public void a_folder_outside_the_storage_root_keeps_its_path() {
        click(dialog, R.id.cancel_action);
        // card is a sibling of the storage root and is never created on disk, yet the saved path
        // keeps it in full.
        File card = new File(root.getParentFile(), "card");
        dialog = open(card);
        click(dialog, R.id.done_action);
        assertEquals(new File(card, "Joined.mp3").getPath(), saved.get(0).path);
    }

    @Test
    public void cancel_closes_without_a_file() {
        click(dialog, R.id.cancel_action);
        assertNull(shown("Export Dialog"));
        assertTrue(saved.isEmpty());
    }

    /** Android takes a toast made with no text, as ExplorerDialog makes one; Robolectric's shadow does not. */
    @Implements(Toast.class)
    public static class ShadowNullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Maps a null text to an empty one before calling Robolectric's own makeText.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    @Test
    @Config(shadows = ShadowNullTextToast.class)
    public void folder_dialog_browses_creates_and_selects_folders() throws Exception {
        // Only Music is listed at the root, so the hidden folder is left out. Music/Old becomes
        // the single entry once Music is opened.
        assertTrue(new File(root, ".hidden").mkdir() && new File(root, "Music/Old").mkdir());
        click(dialog, R.id.change_folder);
        View folders = shown("Select Folder").getView();
        ListView list = folders.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Music", ((File) list.getAdapter().getItem(0)).getName());
        shadowOf(list).performItemClick(0);
        assertEquals("Music", text(folders, R.id.folder_name));
        assertEquals("Old", ((File) list.getAdapter().getItem(0)).getName());
        click(folders, R.id.back);
        click(folders, R.id.back);
        // After the two back clicks the header names the storage root again, where the new folder
        // is then created.
        assertEquals(root.getName(), text(folders, R.id.folder_name));

        click(folders, R.id.add_folder);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) ((ViewGroup) create.findViewById(R.id.custom)).getChildAt(0);
        name.setText("bad|name");
        // button1 is the alert's positive button, pressed through the decor view, so click() idles
        // afterwards.
        click(create.getWindow().getDecorView(), android.R.id.button1);
        assertEquals("Invalid folder name", ShadowToast.getTextOfLatestToast());
        click(folders, R.id.add_folder);
        create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) create.findViewById(R.id.custom)).getChildAt(0)).setText("Joins");
        // Pressing the positive button directly skips click(), so the looper is idled by hand.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(root, "Joins").isDirectory());
        // Creating a folder also moves the browser into it.
        assertEquals("Joins", text(folders, R.id.folder_name));

        click(folders, R.id.select);
        assertNull(shown("Select Folder"));
        assertEquals("/Joins/", text(dialog, R.id.directory));
        click(dialog, R.id.done_action);
        // Changing the folder leaves the proposed name Joined1 as it was.
        assertEquals(new File(root, "Joins/Joined1.mp3").getPath(), saved.get(0).path);
    }
}

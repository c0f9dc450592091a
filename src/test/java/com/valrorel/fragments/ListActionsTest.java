/*
 * Tests tap, delete, rename and share on finished rows through the list's contextual action mode.
 * open writes each file with a state-2 row for it, then starts Host; select checks rows and
 * returns the action mode the ListView started, whose menu items are then invoked directly.
 * Outgoing intents pass through the system chooser, so chosen unwraps the intent inside it, and
 * files travel as FileProvider content URIs.
 */
package com.valrorel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.widget.EditText;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.downloaderlib.DownloadItem;
import com.valrorel.fdm.Host;
import com.valrorel.fdm.R;
import com.valrorel.util.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The list's own jobs on finished rows: open, delete, rename and share.
 */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {

    private File folder;
    private Host host;

    @Before
    public void setUp() {
        // A phone's Download folder lies on its external storage, which FileProvider's root names;
        // the provider keeps the roots of the first test that used it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Test files go where AppPreferences sends downloads.
        folder = new File(AppPreferences.getInstance().getPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The system's chooser, so that the app's chooser intents resolve.
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Saves finished rows with their files, then opens the list: the last name is on top. */
    private void open(String... names) throws IOException {
        // The folder may not exist yet on a fresh run.
        folder.mkdirs();
        for (String name : names) {
            // Each file holds its own name as bytes.
            Files.write(new File(folder, name).toPath(), name.getBytes());
            DownloadItem item = new DownloadItem();
            item.title = name;
            item.url = "http://127.0.0.1/" + name;
            item.destinationDirectory = folder.getPath();
            item.state = 2;
            // State 2 with progress 100 makes the row a finished one for the actions.
            item.progress = 100;
            new DownloadDatabase(RuntimeEnvironment.getApplication()).saveDownload(item);
        }
        host = new Host(new Intent(Intent.ACTION_MAIN));
    }

    private ActionMode select(int... positions) {
        for (int position : positions) {
            host.list().setItemChecked(position, true);
        }
        // mChoiceActionMode is ListView's private field for the mode started by checking items,
        // read by reflection.
        return ReflectionHelpers.getField(host.list(), "mChoiceActionMode");
    }

    private Intent chosen() {
        Intent chooser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // EXTRA_INTENT carries the intent the user would pick a target for.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tapOnFinishedRowOpensItsFileThroughTheProvider() throws IOException {
        open("a.txt");
        shadowOf(host.list()).performItemClick(0);
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The provider's external root plus the folder's path under it form this URI.
        assertEquals("content://com.valrorel.fdm/external/Download/a.txt", view.getDataString());
        // The type follows the .txt extension.
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void deleteRemovesRowsAndFilesWithTheirParts() throws IOException {
        open("a.txt", "b.txt");
        // Files named with the base name, __ and an index are deleted with it, whatever the index.
        Files.write(new File(folder, "b.txt__0").toPath(), new byte[1]);
        Files.write(new File(folder, "b.txt__4").toPath(), new byte[1]);
        // Position 0 is b.txt, the newest row.
        select(0).getMenu().performIdentifierAction(R.id.delete, 0);
        host.idle();
        assertEquals(1, host.list().getAdapter().getCount());
        assertTrue(host.row(0).startsWith("a.txt"));
        assertTrue(new File(folder, "a.txt").exists());
        assertFalse(new File(folder, "b.txt").exists());
        assertFalse(new File(folder, "b.txt__0").exists());
        assertFalse(new File(folder, "b.txt__4").exists());
    }

    /** Rename on the top row: the dialog, and with a name, its Save. */
    private AlertDialog rename(String name) {
        select(0).getMenu().performIdentifierAction(R.id.rename_file, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null the dialog is returned untouched for inspection.
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.rename_et)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle();
        }
        return dialog;
    }

    @Test
    public void renameChangesFileAndTitleButNotForAnEmptyName() throws IOException {
        open("movie.mp4");
        AlertDialog dialog = rename(null);
        EditText input = dialog.findViewById(R.id.rename_et);
        assertEquals("movie.mp4", input.getText().toString());
        // Only the base name is preselected: movie spans 0 to 5, leaving the extension.
        assertEquals(0, input.getSelectionStart());
        assertEquals(5, input.getSelectionEnd());
        dialog.dismiss();

        // An empty name leaves the file untouched.
        rename("");
        assertTrue(new File(folder, "movie.mp4").exists());
        rename("film.mp4");
        assertFalse(new File(folder, "movie.mp4").exists());
        assertTrue(new File(folder, "film.mp4").exists());
        assertTrue(host.row(0), host.row(0).startsWith("film.mp4 |"));
    }

    @Test
    public void renameOfAMissingFileToasts() throws IOException {
        open("gone.txt");
        new File(folder, "gone.txt").delete();
        // For a missing file no dialog opens at all, only a toast.
        assertNull(rename(null));
        assertEquals("File not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheSelectedFilesWithTheirTypesOnce() throws IOException {
        DownloadItem unfinished = new DownloadItem();
        unfinished.url = "http://127.0.0.1/part.bin";
        // An unfinished, untitled row saved first, so it sits at position 3 below the three files.
        new DownloadDatabase(RuntimeEnvironment.getApplication()).saveDownload(unfinished);
        open("a.jpg", "b.png", "c.jpg");
        ActionMode mode = select(0, 1, 2);
        assertTrue(mode.getMenu().findItem(R.id.share).isVisible());
        mode.getMenu().performIdentifierAction(R.id.share, 0);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Each type appears once, in list order, joined by |: c.jpg, b.png and a.jpg give
        // image/jpeg|image/png.
        assertEquals("image/jpeg|image/png", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Still one URI per file, even with repeated types.
        assertEquals(3, uris.size());

        // Adding the unfinished row to the selection hides share.
        select(3);
        assertFalse(mode.getMenu().findItem(R.id.share).isVisible());
    }
}

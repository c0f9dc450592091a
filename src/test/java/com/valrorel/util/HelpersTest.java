/*
 * Robolectric tests of the helpers, each building its own objects against the test application.
 * AppPreferences is read from the default shared preferences and cached as a static instance, the
 * only state that crosses tests. That instance is cleared by reflection before and after each
 * test, and also in the middle of one to force a fresh read. The other tests create their files in
 * the application's files folder.
 */
package com.valrorel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrorel.adapter.ItemListAdapter;
import com.valrorel.event.ListItem;
import com.valrorel.storage.StorageFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The helpers that the jobs rest on: AppPreferences, StorageFile, DownloadUtils, ItemListAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Robolectric's application for the running test; its files folder and default shared
     * preferences are where the helpers here read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // AppPreferences keeps its instance, and with it an earlier test's preferences.
    @Before
    @After
    public void forgetPreferences() {
        // Clearing the static field makes the next getInstance build a new object that reads the
        // stored values again.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
    }

    @Test
    public void preferencesGiveTheirDefaultsAndKeepWhatIsSet() {
        AppPreferences preferences = AppPreferences.getInstance();
        // These are the values when nothing is stored: ten downloads, Wi-Fi only, list shown, grab
        // off, the public Downloads folder, and maker and model joined by a space.
        assertEquals(10, preferences.getDownloadsCount());
        assertTrue(preferences.isOnlyWifi());
        assertTrue(preferences.isShowDownloadList());
        assertFalse(preferences.isGrabEnabled());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), preferences.getPath());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, preferences.getDeviceTag());
        assertEquals("1.0", preferences.getVersionTag());

        // The user tag is read before any change, so the check after the reload shows the same
        // value comes back.
        String user = preferences.getUserTag();
        preferences.setPath("/sdcard/Movies");
        // downloads_count is stored as the string "2" yet read back as the int 2, so
        // AppPreferences parses the stored text; commit writes at once, so the rebuilt instance
        // sees it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("downloads_count", "2").putBoolean("grab", true).commit();
        // Without dropping the instance, getInstance would return the object built above and not
        // show what was stored.
        forgetPreferences();
        preferences = AppPreferences.getInstance();
        assertEquals(user, preferences.getUserTag());
        assertEquals("/sdcard/Movies", preferences.getPath());
        assertEquals(2, preferences.getDownloadsCount());
        assertTrue(preferences.isGrabEnabled());
    }

    @Test
    public void storageFileWritesRenamesAndDeletesAPlainFile() throws IOException {
        String folder = app.getFilesDir().getPath();
        StorageFile file = new StorageFile(folder, "a.txt");
        assertFalse(file.exists());
        // createIfMissing keeps the name whole, and answers false in a folder that is gone.
        assertTrue(new StorageFile(folder, "photo.jpeg").createIfMissing());
        assertTrue(new File(folder, "photo.jpeg").exists());
        assertFalse(new File(folder, "photo.jpg").exists());
        assertFalse(new StorageFile(folder + "/gone", "b.txt").createIfMissing());
        // The first stream writes "abc"; the second is opened with true and appends "de", so the
        // length is 5.
        try (OutputStream out = file.openOutputStream(false)) {
            out.write("abc".getBytes());
        }
        try (OutputStream out = file.openOutputStream(true)) {
            out.write("de".getBytes());
        }
        assertEquals(5, file.length());
        assertEquals("text/plain", file.getMimeType());
        // rename takes a bare name and the file stays in the same folder, where a new StorageFile
        // for b.txt finds the same 5 bytes.
        assertTrue(file.rename("b.txt"));
        StorageFile renamed = new StorageFile(folder, "b.txt");
        assertEquals(5, renamed.length());
        assertTrue(renamed.delete());
        assertFalse(new File(folder, "b.txt").exists());
    }

    @Test
    public void sendDocumentsJoinsEachTypeOnce() throws IOException {
        ArrayList<StorageFile> files = new ArrayList<>();
        // Two .jpg files and one .png give three files but only two distinct types.
        for (String name : new String[] {"a.jpg", "b.png", "c.jpg"}) {
            new File(app.getFilesDir(), name).createNewFile();
            files.add(new StorageFile(app.getFilesDir().getPath(), name));
        }
        // The result is a chooser; the send intent it wraps is under EXTRA_INTENT.
        Intent chooser = DownloadUtils.createSendDocumentsIntent(files, "Share Via");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Types are joined with "|" in first-seen order, each once, while every file still goes
        // into EXTRA_STREAM: 3 streams, 2 types.
        assertEquals("image/jpeg|image/png", send.getType());
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void urlTypeNeedsNoPath() {
        // A URL with no path at all still gets type 1, and an .m3u8 path gives 4.
        assertEquals(1, DownloadUtils.getUrlType("http://example.com"));
        assertEquals(4, DownloadUtils.getUrlType("http://example.com/live.m3u8"));
    }

    @Test
    public void itemListAdapterShowsEachItemsText() {
        ItemListAdapter adapter = new ItemListAdapter(app);
        adapter.add(new ListItem("one"));
        adapter.add(new ListItem("two"));
        FrameLayout parent = new FrameLayout(app);
        // A null convertView makes the adapter inflate a new row holding android.R.id.text1.
        View row = adapter.getView(0, null, parent);
        assertEquals("one", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Passed back as convertView, the same row is returned and rebound to the second item's
        // text.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("two", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }
}

/*
 * Runs the whole download path under Robolectric against the local FileServer: an address opened
 * in MainActivity, the queue, DownloadService and Downloader, checked through the rows the list
 * shows and the files on disk. Each test gets its own server and Host; tearDown closes both and
 * clears the AppPreferences singleton so changed preferences do not reach the next test.
 */
package com.valrorel.downloaderlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.fdm.FileServer;
import com.valrorel.fdm.Host;
import com.valrorel.util.AppPreferences;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private FileServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new FileServer();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
        server.stop();
        // AppPreferences keeps its instance, and with it this test's preferences.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
    }

    private void open(String url) {
        host = new Host(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Resolves against the folder AppPreferences names at call time.
     */
    private File saved(String name) {
        return new File(AppPreferences.getInstance().getPath(), name);
    }

    @Test
    public void viewIntentDownloadsTheFileUnderTheServersName() throws Exception {
        open(server.url("/file.bin"));
        // Still queued: Host has not yet delivered the service intent.
        assertEquals(3, new DownloadDatabase(host.activity()).findByUrl(server.url("/file.bin")).state);
        host.awaitDownloads();
        // 200 * 1024 bytes show as 200.00 KB.
        assertEquals("file.bin | 200.00 KB | state 2", host.row(0));
        assertArrayEquals(FileServer.BODY, Files.readAllBytes(saved("file.bin").toPath()));

        // The same name again gets a time stamp instead of overwriting the file.
        host.activity().startDownload(null, server.url("/file.bin?again"), null, false);
        host.awaitDownloads();
        // The new row is on top because the list shows the newest first; the stamp sits between
        // base name and extension.
        assertTrue(host.row(0), host.row(0).matches("file-\\d+\\.bin \\| 200.00 KB \\| state 2"));
    }

    @Test
    public void failedDownloadsShowTheirErrorAndWaitPaused() throws Exception {
        int closedPort;
        // Opening and closing a socket yields a port nothing listens on, so the connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        open(server.url("/missing.bin"));
        host.activity().startDownload(null, "http://127.0.0.1:" + closedPort + "/refused.bin", null, false);
        host.awaitDownloads();
        // Row 0 is the later start; both failures are stored independently.
        assertTrue(host.row(0), host.row(0).startsWith("refused.bin | 0.00 KB | state 1 | I/O exception!\njava.net.ConnectException"));
        // The 404 probe leaves the size unknown, so only 0.00 KB shows.
        assertTrue(host.row(1), host.row(1).startsWith("missing.bin | 0.00 KB | state 1 | Server Error \nServer Error 404"));

        // A folder that does not exist makes the save fail after a successful probe, so the total
        // is known but nothing was written.
        AppPreferences.getInstance().setPath(saved("gone").getPath());
        host.activity().startDownload(null, server.url("/file.bin"), null, false);
        host.awaitDownloads();
        assertTrue(host.row(0), host.row(0).startsWith("file.bin | 0.00 KB / 200.00 KB | state 1 | Can not save file, no permission or invalid path!"));
    }

    @Test
    public void pauseKeepsThePartialFileAndRestartResumesItByteForByte() throws Exception {
        open(server.url("/slow.bin"));
        File file = saved("slow.bin");
        long end = System.currentTimeMillis() + 10000;
        // Waits until bytes are on disk and the row shows state 0, meaning the server sent its
        // first half and is holding the rest.
        while (!(file.length() > 0 && host.list().getCount() == 1 && host.row(0).endsWith("state 0"))) {
            assertTrue("the download did not start", System.currentTimeMillis() < end);
            host.idle();
            Thread.sleep(20);
        }
        shadowOf(host.list()).performItemClick(0);
        host.idle();
        // Releasing lets the held handler end; the paused task no longer reads, so the file stays
        // partial.
        server.release();
        host.awaitDownloads();
        long partial = file.length();
        assertTrue(host.row(0), host.row(0).endsWith("state 1"));
        assertTrue(partial > 0 && partial < FileServer.BODY.length);

        // A tap on the paused row restarts it.
        shadowOf(host.list()).performItemClick(0);
        host.awaitDownloads();
        assertTrue(host.row(0), host.row(0).endsWith("state 2"));
        // Example: if 102400 bytes were kept, the last Range is bytes=102400-204799.
        assertEquals("bytes=" + partial + "-" + (FileServer.BODY.length - 1), server.ranges.get(server.ranges.size() - 1));
        assertArrayEquals(FileServer.BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pauseKeepsAQueuedDownloadFromStarting() throws Exception {
        // One pool thread, so file.bin waits in the queue behind slow.bin.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("downloads_count", "1").commit();
        // Cleared so the new count is read when the Downloader is built.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        open(server.url("/slow.bin"));
        host.activity().startDownload(null, server.url("/file.bin"), null, false);
        host.idle();
        assertTrue(host.row(0), host.row(0).endsWith("state 3"));
        // Pausing the queued row removes it from the pool queue and sets state 1 at once, with no
        // pool thread involved.
        shadowOf(host.list()).performItemClick(0);
        host.idle();
        assertTrue(host.row(0), host.row(0).endsWith("state 1"));

        server.release();
        host.awaitDownloads();
        assertTrue(host.row(1), host.row(1).startsWith("slow.bin | 200.00 KB | state 2"));
        assertTrue(host.row(0), host.row(0).endsWith("state 1"));
        // The paused file.bin never ran, so no file was created.
        assertFalse(saved("file.bin").exists());
    }

    @Test
    public void appStartTurnsUnfinishedRowsPaused() {
        DownloadDatabase database = new DownloadDatabase(RuntimeEnvironment.getApplication());
        // One row each for downloading, queued and finished.
        for (int state : new int[] {0, 3, 2}) {
            DownloadItem item = new DownloadItem();
            item.url = "http://127.0.0.1/" + state;
            item.state = state;
            database.saveDownload(item);
        }
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(1, database.findByUrl("http://127.0.0.1/0").state);
        assertEquals(1, database.findByUrl("http://127.0.0.1/3").state);
        assertEquals(2, database.findByUrl("http://127.0.0.1/2").state);
    }
}

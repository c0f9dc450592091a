/*
 * Checks what DownloadListFragment shows and does with no download running: rows are saved
 * straight into the database, then a Host with a plain MAIN intent opens the list. The tests cover
 * row text, icons and progress per state, reload after a save, the menu link, the purchase
 * banner's timing and slide, and the analytics screen hits logged on open.
 */
package com.valrorel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.downloaderlib.DownloadItem;
import com.valrorel.fdm.Host;
import com.valrorel.fdm.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The URL is derived from the title so each saved row stays distinct.
     */
    private static void save(String title, int state, int progress, long downloaded, long total, String error) {
        DownloadItem item = new DownloadItem();
        item.title = title;
        item.url = "http://127.0.0.1/" + title;
        item.state = state;
        item.progress = progress;
        item.downloadedSize = downloaded;
        item.totalSize = total;
        item.error = error;
        new DownloadDatabase(RuntimeEnvironment.getApplication()).saveDownload(item);
    }

    private int icon(int position) {
        View row = host.list().getAdapter().getView(position, null, host.list());
        // getCreatedFromResId names the resource the drawable came from, so icons compare against
        // R ids.
        return shadowOf(((ImageView) row.findViewById(R.id.pause_resume)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheStoredRowsNewestFirst() {
        save("done.bin", 2, 100, 2048, 2048, null);
        save("failed.bin", 1, 0, 0, 0, "Server Error \nServer Error 404");
        save("half.bin", 0, 50, 1024, 2048, null);
        // Saved before the activity exists, so the rows come from the list's first query.
        host = new Host(new Intent(Intent.ACTION_MAIN));

        // Example: 1024 of 2048 bytes shows as 1.00 KB / 2.00 KB, while the failed and finished
        // rows show a single size.
        assertEquals("half.bin | 1.00 KB / 2.00 KB | state 0", host.row(0));
        assertEquals("failed.bin | 0.00 KB | state 1 | Server Error \nServer Error 404", host.row(1));
        assertEquals("done.bin | 2.00 KB | state 2", host.row(2));
        // Running rows show pause, paused rows play, finished rows success.
        assertEquals(R.mipmap.ic_pause, icon(0));
        assertEquals(R.mipmap.ic_play, icon(1));
        assertEquals(R.mipmap.ic_success, icon(2));
        View row = host.list().getAdapter().getView(0, null, host.list());
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void savedRowReloadsTheOpenList() {
        host = new Host(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, host.list().getAdapter().getCount());
        // Saved after the list opened; only idling lets the change reach it.
        save("queued.bin", 3, 0, 0, 0, null);
        host.idle();
        assertEquals("queued.bin | 0.00 KB | state 3", host.row(0));
        // Queued rows get the queue icon.
        assertEquals(R.mipmap.ic_queue, icon(0));
    }

    @Test
    public void facebookItemOpensThePage() {
        host = new Host(new Intent(Intent.ACTION_MAIN));
        shadowOf(host.activity()).clickMenuItem(R.id.menu_facebook);
        Intent page = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://www.facebook.com/"));
    }

    @Test
    public void purchaseBannerSlidesInWhileUnpaidAndOutOnClose() {
        host = new Host(new Intent(Intent.ACTION_MAIN));
        View banner = host.activity().findViewById(R.id.purchase_LL);
        // Hidden at first; within 2 s of looper time it appears while unpaid.
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, banner.getVisibility());

        host.activity().findViewById(R.id.purchase_TV).performClick();
        // The click leaves exactly one StoreBilling log entry.
        assertEquals(1, ShadowLog.getLogsForTag("StoreBilling").size());
        // performClick returns true only when a click listener ran.
        assertTrue(host.activity().findViewById(R.id.close_purchase).performClick());
        // Frames are not drawn here, so the test plays the slide's 500 ms; its end hides the banner.
        Animation slide = banner.getAnimation();
        slide.getTransformation(0, new Transformation());
        slide.getTransformation(500, new Transformation());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void listReportsItsScreenViews() {
        host = new Host(new Intent(Intent.ACTION_MAIN));
        // The screen names are matched with their trailing space, as logged.
        String hits = ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(hits, hits.contains("screen OnCreate Download list "));
        assertTrue(hits, hits.contains("screen Open IDM screen "));
    }
}

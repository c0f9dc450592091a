/*
 * Hosts the download list and turns addresses into queued downloads. onCreate adds
 * DownloadListFragment on a fresh start and queues the address of a view intent; startDownload
 * saves the row and starts DownloadService with its id. Purchase checks and the purchase flow go
 * straight to StoreBilling, and openFacebookPage starts a view intent for the fixed page.
 */
package com.valrorel.fdm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valrorel.billing.StoreBilling;
import com.valrorel.database.DownloadDatabase;
import com.valrorel.downloaderlib.DownloadItem;
import com.valrorel.fragments.DownloadListFragment;
import com.valrorel.services.DownloadService;
import com.valrorel.util.AppPreferences;

public class MainActivity extends AppCompatActivity {

    // The app's page is not known here; this opens Facebook's front page.
    private static final String FACEBOOK_PAGE = "https://www.facebook.com/";

    private DownloadDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new DownloadDatabase(this);
        // Only on a fresh start: after a recreation the fragment manager restores the fragment and
        // the intent was already handled, so nothing is added or queued twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DownloadListFragment())
                    .commit();
            // An http(s) address sent to the app is downloaded under the server's name.
            Uri address = getIntent().getData();
            if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && address != null) {
                // A null title lets Downloader.onStart name the file from the server.
                startDownload(null, address.toString(), null, false);
            }
        }
    }

    /**
     * Saves the download queued (state 3), reusing the row of the same address, and hands it to
     * DownloadService. A restarted row resumes from the bytes already on disk.
     */
    public void startDownload(String title, String url, String referer, boolean restart) {
        // A second start of the same address reuses and resets that row instead of adding one; a
        // different query string makes a new row.
        DownloadItem item = database.findByUrl(url);
        if (item == null) {
            item = new DownloadItem();
            item.title = title;
            item.url = url;
            item.destinationDirectory = AppPreferences.getInstance().getPath();
        }
        // Referer and state are overwritten even on a reused row, while its title and folder stay.
        item.referer = referer;
        item.state = 3;
        database.saveDownload(item);

        Intent intent = new Intent(this, DownloadService.class);
        // item.id is only set by the saveDownload above, so the save must come before the intent.
        intent.putExtra("DOWNLOAD_ID", item.id);
        startService(intent);
    }

    public boolean isPurchased() {
        return StoreBilling.isPurchased();
    }

    public void launchPurchase() {
        StoreBilling.launchPurchase(this);
    }

    public void openFacebookPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE)));
    }
}

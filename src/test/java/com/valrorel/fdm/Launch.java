/*
 * Prints one line per row in the format Host.row builds, newest first; a download that has not
 * ended within 20 s makes awaitDownloads throw instead.
 */
package com.valrorel.fdm;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (README): MainActivity is opened with the address in -Durl, the
 * downloads run to their end, and the rows that the list then shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws InterruptedException {
        Host host = new Host(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url"))));
        host.awaitDownloads();
        for (int position = 0; position < host.list().getAdapter().getCount(); position++) {
            System.out.println(host.row(position));
        }
        host.close();
    }
}

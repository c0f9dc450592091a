/*
 * Stands in for the Android system around the app under test. Robolectric records startService
 * calls without running them, so idle hands each recorded intent to a single DownloadService built
 * on first use and then runs the main looper. awaitDownloads repeats this until the database shows
 * no row at state 0 or 3, and row renders a list row into a string so tests compare what the user
 * sees.
 */
package com.valrorel.fdm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.services.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the host's part under Robolectric: opens MainActivity, hands each intent that the app
 * starts for DownloadService to one running service, and waits until the downloads end.
 */
public class Host {

    public final ActivityController<MainActivity> controller;
    private ServiceController<DownloadService> service;
    private int startId;

    public Host(Intent intent) {
        // AsyncTasks run at once on the thread that starts them; their results still go through
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup drives the activity through create, start and resume, so the list exists once the
        // constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public ListView list() {
        return activity().findViewById(R.id.download_list);
    }

    public void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // One service across all intents, so a pause reaches the Downloader that started the
            // task.
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class).create();
            }
            // Start ids count up as the system's would; the service does not read them.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public void idle() {
        deliverServiceIntents();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until no row is queued or downloading, 20 s at most. */
    public void awaitDownloads() throws InterruptedException {
        DownloadDatabase database = new DownloadDatabase(activity());
        long end = System.currentTimeMillis() + 20000;
        // Downloads run on pool threads, so real time must pass between polls.
        while (System.currentTimeMillis() < end) {
            idle();
            boolean running = false;
            try (Cursor cursor = database.queryAll()) {
                while (cursor.moveToNext()) {
                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                    running |= state == 0 || state == 3;
                }
            }
            if (!running) {
                // A last idle lets the list show the final states before the test reads rows.
                idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("downloads did not end");
    }

    /** The list's row at position as it shows it: title | size | state, or the error. */
    public String row(int position) {
        ListView list = list();
        // With no recycled view the adapter builds a fresh row, so the text reflects its current
        // data.
        View view = list.getAdapter().getView(position, null, list);
        Cursor cursor = (Cursor) list.getAdapter().getItem(position);
        TextView error = view.findViewById(R.id.error_tv);
        return text(view, R.id.file_name) + " | " + text(view, R.id.file_size) + " | state "
                + cursor.getInt(cursor.getColumnIndex("state"))
                + (error.getVisibility() == View.VISIBLE ? " | " + error.getText() : "");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}

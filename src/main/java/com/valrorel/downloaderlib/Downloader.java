/*
 * Drives a download from its queued row to its final row. download loads the row, wraps it with a
 * fresh DownloadInfo in a DownloadTask, records the task in tasks by id and submits it to the
 * fixed pool. The task calls back onStart to probe the server and fill the info, onUpdate when it
 * reports, and onFinish to store the end state and drop the id. pause cancels a task by id and
 * finishes it directly when it was still queued. Every callback writes the same DownloadItem
 * through saveDownload, so that row is the state the list reads.
 */
package com.valrorel.downloaderlib;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valrorel.database.DownloadDatabase;
import com.valrorel.listener.DownloadListener;
import com.valrorel.storage.StorageFile;
import com.valrorel.util.AppPreferences;
import com.valrorel.util.DownloadUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs each download as a DownloadTask on a pool of AppPreferences.getDownloadsCount() threads and
 * keeps its row up to date: state 0 while it runs, 2 when the whole file came, 1 when it was
 * cancelled or failed.
 */
public class Downloader implements Task.TaskListener, DownloadListener {

    private final DownloadDatabase database;
    private final ThreadPoolExecutor pool;
    /**
     * Entries live from download until onFinish removes them by item.id; pause can only reach a
     * task while it is here.
     */
    private final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>();

    public Downloader(Context context) {
        database = new DownloadDatabase(context);
        // The size is read once, so a changed downloads count applies only to a new Downloader;
        // extra tasks wait in the pool's queue, where pause can still remove them.
        pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(AppPreferences.getInstance().getDownloadsCount());
    }

    public void download(long id) {
        DownloadItem item = database.findById(id);
        DownloadInfo info = new DownloadInfo();
        DownloadTask task = new DownloadTask(info, this, new DownloadStatus(item, info, database));
        task.setListener(this);
        // Stored before execute, so a pause that arrives while the task still waits in the queue
        // finds it.
        tasks.put(id, task);
        pool.execute(task);
    }

    public void pause(long id) {
        DownloadTask task = tasks.get(id);
        if (task != null) {
            task.cancel();
            // A task still waiting in the queue never runs, so it is finished here.
            if (pool.remove(task)) {
                // Without this the row would stay at state 3 and its id in tasks, because a
                // removed task never calls onStart or onFinish itself.
                onFinish(task);
            }
        }
    }

    /**
     * Writes the task's progress, sizes and speed into its row; saveDownload posts ChangeEvent.
     */
    public static void notifyStatus(DownloadStatus status) {
        // The item is the same object onFinish saves last, so the progress written here decides
        // whether the row reaches state 2.
        DownloadItem item = status.item;
        item.progress = status.info.progress;
        item.totalSize = status.info.totalSize;
        item.downloadedSize = status.info.downloadedSize;
        item.speed = status.info.speed;
        status.database.saveDownload(item);
    }

    @Override
    public void onUpdate(DownloadStatus status) {
        // DownloadTask reports a failure only to its listener, so the row takes its text here.
        if (status.errorMessage != null) {
            // Example: type "Server Error " and message "Server Error 404" give the two-line text
            // the list shows; onStart clears it on the next run.
            status.item.error = status.errorType + "\n" + status.errorMessage;
        }
    }

    /**
     * Runs on the pool's thread before doDownload: asks the server for the file and fills the
     * task's DownloadInfo.
     */
    @Override
    public void onStart(Task task) {
        DownloadStatus status = ((DownloadTask) task).getStatus();
        DownloadItem item = status.item;
        DownloadInfo info = status.info;
        info.url = item.url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(10 * 1000);
            if (TextUtils.isEmpty(item.title)) {
                item.title = DownloadUtils.getFileName(Uri.parse(item.url), connection);
                // A new download whose name is taken in its folder gets a time stamp.
                if (new StorageFile(item.destinationDirectory, item.title).exists()) {
                    item.title = DownloadUtils.appendTimestamp(item.title);
                }
            }
            // For any other status, such as 404, the sizes stay as the new DownloadInfo had them
            // and the task's own request reports the error.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when the length is absent or too large for an int; the
                // 200 KB test file gives 204800.
                info.totalSize = connection.getContentLength();
                info.resumable = "bytes".equals(connection.getHeaderField("Accept-Ranges"));
            }
            connection.disconnect();
        } catch (IOException e) {
            // A failed probe is only logged: the row still goes to state 0, and the task's own
            // connection then reports the failure.
            Log.e("Downloader", "no file info for " + item.url + " " + e.toString());
        }
        info.fileName = item.title;
        info.savePath = item.destinationDirectory;
        info.rangeStart = 0;
        // Example: 204800 bytes give the range 0 to 204799; an unknown length of -1 gives rangeEnd
        // -2.
        info.rangeEnd = info.totalSize - 1;

        item.totalSize = info.totalSize;
        item.state = 0;
        item.error = null;
        database.saveDownload(item);
    }

    @Override
    public void onFinish(Task task) {
        DownloadStatus status = ((DownloadTask) task).getStatus();
        DownloadItem item = status.item;
        tasks.remove(item.id);
        item.speed = 0;
        // Example: a run that reached 100 with no error and no cancel gets 2; a pause at 50, or a
        // 404 with its message, gets 1.
        item.state = status.errorMessage == null && !status.cancelled && item.progress == 100 ? 2 : 1;
        database.saveDownload(item);
        Log.e("Downloader", "row " + item.id + " state " + item.state);
    }
}

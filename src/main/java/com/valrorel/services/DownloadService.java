/*
 * Feeds start intents to one Downloader created with the service, so its pool and task map live as
 * long as the service does.
 */
package com.valrorel.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valrorel.downloaderlib.Downloader;

/**
 * Hands each row that MainActivity.startDownload queues ("DOWNLOAD_ID") to its Downloader; a
 * "PAUSE_ID" extra cancels that row's download instead.
 */
public class DownloadService extends Service {

    private Downloader downloader;

    @Override
    public void onCreate() {
        super.onCreate();
        downloader = new Downloader(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 marks an absent PAUSE_ID; an intent from startDownload carries only DOWNLOAD_ID and
        // so goes to download.
        long pauseId = intent.getLongExtra("PAUSE_ID", -1);
        if (pauseId >= 0) {
            downloader.pause(pauseId);
        } else {
            downloader.download(intent.getLongExtra("DOWNLOAD_ID", -1));
        }
        // Not sticky: after a process death the intents are not redelivered, and MyApplication
        // marks those rows paused instead.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Single callback through which DownloadTask hands its status to Downloader.
 */
package com.valrorel.listener;

import com.valrorel.downloaderlib.DownloadStatus;

/**
 * Told by DownloadTask of its progress, its end and its failures.
 */
public interface DownloadListener {

    void onUpdate(DownloadStatus status);
}
